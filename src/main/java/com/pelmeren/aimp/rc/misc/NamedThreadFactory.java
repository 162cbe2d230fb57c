/*
 * Creates threads named with the given prefix and a running count, so the prefix "net" gives "net
 * #0", then "net #1".
 */
package com.pelmeren.aimp.rc.misc;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    private String namePrefix;
    private int threadCount = 0;

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, namePrefix + " #" + threadCount++);
    }
}
