package com.pelmeren.aimp.rc.misc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.util.Versions;

/**
 * This class represents a version.  The version is often in a 'v#.#.#' format, but this class allows for greater
 * flexibility (e.g. 'pro' editions).
 * <p>
 * Two versions are considered to be equal if they contain the same sequence of numbers
 */
public class Version implements Serializable {
    private String version;

    /**
     * Checks to see whether the plugin version matches the minimum required.
     * @param info contains the version information
     * @return whether the plugin version is at least {@link Versions#legacyVersion}
     */
    public static boolean meetsMinimum(AimpRemoteController.VersionInfo info) {
        return new Version(info.getPluginVersion().toString()).isAtLeast(Versions.legacyVersion);
    }

    /**
     * Checks the plugin version against {@link Versions#firstVersion}.
     * @param info contains the version information
     * @return whether the plugin version is at least {@link Versions#firstVersion}
     */
    public static boolean meetsMaximum(AimpRemoteController.VersionInfo info) {
        return new Version(info.getPluginVersion().toString()).isAtLeast(Versions.firstVersion);
    }

    /**
     * Validates whether the version of the plugin is supported and whether the plugin is running the current version
     * of AIMP.
     *
     * @param info contains the version information
     * @return whether plugin is supported
     */
    public static boolean inRange(AimpRemoteController.VersionInfo info) {
        // Requires both a plugin at least legacyVersion and an AIMP at least currentVersion.
        return meetsMinimum(info) && matchesCurrent(info);
    }

    /**
     * Verifies the app is running the latest version of AIMP.
     *
     * @param info contains the version information
     * @return whether plugin is running the latest version of AIMP
     */
    public static boolean matchesCurrent(AimpRemoteController.VersionInfo info) {
        // Checks the AIMP version, not the plugin version.
        return new Version(info.getAimpVersion().toString()).isAtLeast(Versions.currentVersion);
    }

    public Version(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Version)) {
            return false;
        }
        Version other = (Version) obj;

        List<Integer> nums1 = parseNumbers();
        List<Integer> nums2 = other.parseNumbers();

        // every number must be the same
        if (nums1.size() != nums2.size()) {
            return false;
        }

        for (int i = 0, len = nums2.size(); i < len; i++) {
            if (nums1.get(i).intValue() != nums2.get(i).intValue()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return version != null ? parseNumbers().hashCode() : 0;
    }

    /**
     * Determines whether at least the provided version is supported based on the current version
     *
     * @param version to check against
     * @return whether this is at least the provided version
     */
    public boolean isAtLeast(Version version) {
        if (this.version.equals("unknown")) {
            return true;
        }

        List<Integer> nums1 = parseNumbers();
        List<Integer> nums2 = version.parseNumbers();
        int minLength = Math.min(nums2.size(), nums1.size());

        for (int i = 0; i < minLength; i++) {
            int current = nums1.get(i);
            int required = nums2.get(i);
            if (current > required) {
                return true;
            } else if (current < required) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parsed on every call; a digit run too large for an int throws NumberFormatException.
     */
    private List<Integer> parseNumbers() {
        Matcher m = Pattern.compile("\\d+").matcher(version);
        List<Integer> results = new ArrayList<>();
        while (m.find()) {
            results.add(Integer.valueOf(m.group()));
        }
        return results;
    }
}
