package com.pelmeren.aimp.rc.base;

/**
 * Interface marker for ListView items
 */
public interface Item {
}
