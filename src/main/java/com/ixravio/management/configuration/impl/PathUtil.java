package com.ixravio.management.configuration.impl;

import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.ElementType;
import com.ixravio.management.service.InvalidPathException;
import com.ixravio.management.service.Path;

import java.util.logging.Logger;

/**
 * Utility methods for working with profile tree paths.
 * 
 */
public final class PathUtil {

    private static final Logger logger = ManagementLogger
            .getLogger("com.ixravio.management.configuration");

    /**
     * Tests whether a parent path can be constructed for the given path.
     * 
     * @param path
     * @return true if the path has a parent path, false otherwise
     */
    public static boolean hasParentPath(final Path path) {
        int size = path.size();
        // A single-element path has no parent.
        if (size < 2) {
            return false;
        }
        int settingsIndex = path.indexOfType(ElementType.Settings);
        // Settings at index 0 or 1 marks a root profile. An absent or later Settings element means
        // a parent exists.
        if (settingsIndex < 0 || settingsIndex > 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the parent path of the given path. A path without a Settings
     * element loses its last element; otherwise the profile element right
     * before the Settings element is removed.
     * 
     * @param path
     * @return the parent path
     * @throws InvalidPathException
     *             if the path is a root element or a root profile
     */
    public static Path constructParentPath(final Path path)
            throws InvalidPathException {
        int size = path.size();
        if (size < 2) {
            throw new InvalidPathException(logger,
                    "Can't construct parent path of root element!", path);
        }
        int index = path.indexOfType(ElementType.Settings);
        if (index < 0) {
            // Without Settings, the last element is dropped, so [a, b, c] becomes [a, b].
            return new Path(path, size - 1);
        }
        if (index <= 1) {
            throw new InvalidPathException(logger,
                    "Can't construct parent path of root profile!", path);
        }
        // Copy the path up to the parent profile, then append the elements
        // starting at the Settings element.
        ElementType type;
        // Keeps the first index-1 elements. For [p0, p1, p2, Settings, s] with index 3, this keeps
        // [p0, p1] and then appends Settings and s, giving [p0, p1, Settings, s].
        Path result = new Path(path, index - 1);
        for (int i = index; i < size; i++) {
            type = path.getType(i);
            // Elements that carry a value keep their string. The others are added by type alone.
            if (type.valueExpected()) {
                result.add(path.getString(i), type);
            } else {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * Hidden private constructor, so the class cannot be instantiated.
     */
    private PathUtil() {
    }

}
