package com.ixravio.management.service;

import com.ixravio.management.logging.ManagementLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * A common path expression used for dealing with the naming service.  A path is composed of building blocks of
 * {@link Element}.  These elements have a value as well as an {@link ElementType type}.
 */
public class Path implements Cloneable {

    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service");

    private final List<Element> elements = new ArrayList<Element>();
            
    /**
     * Characters that checkValue rejects anywhere in a value; User values skip this check and are
     * escaped in add instead.
     */
    private static final String invalidChars = "*=?,\n+\\\"<>#;\'/\t\r&%$!";

    /**
     * Create a blank path.
     */
    public Path() {
    }

    /**
     * Copy constructor.  Copies the passed path.
     * @param pathToCopy
     */
    public Path(Path pathToCopy) {
        // Elements have only final fields, so both paths share them; adding to one path afterwards
        // does not change the other.
        elements.addAll(pathToCopy.elements);
    }

    /**
     * Create a path from an ElementType.
     * @param type
     * The element is only added, with a null value, if the type may directly follow the root; otherwise the path is left blank.
     */
    public Path(ElementType type) {
        // Only a type that may follow Root is added; any other type leaves the path empty without
        // an error.
        if (type.hasPredecessor(ElementType.Root)) {
            elements.add(new Element(null, type));
        }
    }
    
    /**
     * Create a Path from the leading elements of another Path.
     * @param pathToCopy
     * @param numToCopy The number of leading elements to copy
     */
    public Path(Path pathToCopy, int numToCopy) {
        // numToCopy may be at most pathToCopy.size(); zero or a negative count gives an empty
        // path, and a larger count throws IndexOutOfBoundsException.
        for (int i = 0; i < numToCopy; ++i) {
            elements.add(pathToCopy.elements.get(i));
        }
    }

    /**
     * Primary constructor.  Creates a Path from the given binding.
     * @param binding Assumes that the binding is in the form enterprise/node/jmx-server
     * @throws InvalidPathException if the binding is malformed.
     */
    public Path(String binding) throws InvalidPathException {
        // For "ent/node/jmx" this yields Enterprise "ent", Node "node" and JMXServer "jmx". Text
        // after a third slash stays in the JMXServer value, where checkValue rejects the '/' and
        // add throws InvalidPathException.
        int firstSlash = binding.indexOf('/');
        int secondSlash = binding.indexOf('/', firstSlash + 1);

        if (firstSlash < 0 || secondSlash < 0) {
            throw new InvalidPathException(logger, "Invalid binding given to constructor: " + binding);
        } else {
            // Order matters: each add checks the new type against the current last type, so every
            // marker must come before the value that follows it.
            add(ElementType.Enterprises);
            add(binding.substring(0, firstSlash), ElementType.Enterprise);
            add(ElementType.Nodes);
            add(binding.substring(firstSlash + 1, secondSlash), ElementType.Node);
            add(binding.substring(secondSlash + 1), ElementType.JMXServer);
        }
    }

    /**
     * Create the binding from this Path. Assumes this path is of the form enterprise/node/jmx-server.
     * @return the binding for the Path
     * @throws InvalidPathException if the Path is not in enterprise/node/jmx-server form.
     */
    public String generateBinding() throws InvalidPathException {
        
        // Only the first five elements are checked; longer paths are accepted and their extra
        // elements are left out of the binding.
        if (this.elements.size() < 5 || getElement(0).getType() != ElementType.Enterprises ||
                getElement(1).getType() != ElementType.Enterprise ||
                getElement(2).getType() != ElementType.Nodes ||
                getElement(3).getType() != ElementType.Node ||
                getElement(4).getType() != ElementType.JMXServer) {
            throw new InvalidPathException(logger, "generateBinding called on invalid path", this);
        }

        StringBuffer result = new StringBuffer();

        // Indices 0 and 2 hold the valueless Enterprises and Nodes markers; only 1, 3 and 4 carry
        // values, which gives back "ent/node/jmx".
        result.append(getElement(1).getValue());
        result.append("/");
        result.append(getElement(3).getValue());
        result.append("/");
        result.append(getElement(4).getValue());
        return result.toString();
    }

    public Path copy() {
        return new Path(this);
    }
    
    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public boolean equals(Object other) {
        if (other != null && other instanceof Path) {
            // Element.equals ignores letter case in values, so paths that differ only in case are
            // equal; hashCode is built from the same element hashes.
            return elements.equals(((Path)other).elements);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    /**
     * Determine the size of this path
     * @return the size of this path.
     */
    public int size() {
        return elements.size();
    }

    /**
     * Converts the path to a human-readable string.
     * @return The Path components joined with ".".
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        
        int size = elements.size();
        for (int i = 0; i < size; ++i) {
            if (i > 0) {
                result.append(".");
            }
            result.append(getString(i));
        }
        
        return result.toString();
    }

    /**
     * Get the specified element
     * @param index The index of the element to return
     * @return The Element at position index.  Not modifiable.
     */
    private Element getElement(int index) {
        return elements.get(index);
    }

    /**
     * Get the type of the element at position index
     * @param index Index
     * @return The ElementType at position index.
     */
    public ElementType getType(int index) {
        return getElement(index).getType();
    }

    /**
     * Get the type of the last element of this Path
     * @return The type of the last element of this Path; will return {@value ElementType.Root} if path is blank.
     */
    public ElementType lastType()
    {
        int size = elements.size();
        
        // An empty path reports Root, so the first add is checked as a successor of Root.
        if ( size > 0) {
            return getType(size - 1);
        }
        else {
            return ElementType.Root;
        }
    }

    /**
     * Get the specified element's value
     * @param index
     * @return The value of the element at position index, or the type name.
     */
    public String getString(int index) {
        Element el = getElement(index);
        if (el.getType().valueExpected()) {
            return el.getValue();
        } else {
            return el.getType().getName();
        }
    }

    /**
     * Add an entry to this path
     * @param element The value of the entry
     * @param elementType The type of the entry
     * @throws InvalidPathException if the entry is not an ElementType that requires a value or if Path would
     * be placed in an illegal position
     */
    public void add(String element, ElementType elementType) throws InvalidPathException {
        if (!elementType.valueExpected() || !elementType.hasPredecessor(lastType())) {
            throw new InvalidPathException(logger, "Illegal element added to path: " + element, this);
        }
        try {
            // user values are escaped rather than validated
            if( elementType.equals(ElementType.User) )
            {
                // Each of \ = , + < > # ; " gains a leading backslash, e.g. "a,b" becomes "a\,b";
                // the value is neither trimmed nor checked.
                elements.add(new Element(element.replaceAll("([\\\\=,+<>#;\\\"])", "\\\\$1"), elementType));
            }
            else
            {
                elements.add(new Element(checkValue(element), elementType));
            }
        } catch (IllegalArgumentException e) {
            throw new InvalidPathException(logger, "Error adding element to path: " + e.getMessage(), this);
        }
    }

    /**
     * Add an entry to this path
     * @param elementType The type of the entry
     * @throws InvalidPathException if the entry is an ElementType that requires a value or if Path would
     * be placed in an illegal position
     */
    public void add(ElementType elementType) throws InvalidPathException {
        if (elementType.valueExpected() || !elementType.hasPredecessor(lastType())) {
            throw new InvalidPathException(logger, "Illegal element added to path: " + elementType.getName(), this);
        }
        elements.add(new Element(null, elementType));
    }

    /**
     * Add a path component to the path.
     * @param name
     * @throws InvalidPathException
     */
    public void add(String name) throws InvalidPathException {
        ElementType generic = null;
        
        // A valueless successor whose name equals name is added at once. Otherwise name becomes
        // the value of the last value-typed successor seen, stored as given without checkValue or
        // escaping.
        for (ElementType t : lastType().getSuccessors()) {
            if (t.valueExpected()) {
                generic = t;
            } else if (t.getName().equals(name)) {
                elements.add(new Element(null, t));
                return;
            }
        }
        if( generic != null )
        {
            elements.add(new Element(name, generic));
        }
        else
        {
            throw new InvalidPathException(logger, "Component " + name + " cannot be added to path!", this);
        }
    }
    
    /**
     * Produce a Path consisting of just the schema for the profile
     * at the root of this Path.
     * @return The Path of the schema for the profile.
     * @throws com.ixravio.management.service.InvalidPathException if this Path is not .../Configuration/.../settings
     */
    public Path getSchemaPath() throws InvalidPathException {        
        // Only a path whose first element is Configuration can have a schema.
        if( elements.size() > 0 && elements.get(0).getType().equals(ElementType.Configuration) ) {
            Path newPath = new Path();

            newPath.elements.add(new Element(null, ElementType.Configuration));
            
            // Finds the first Settings element after index 0, then copies it and everything after
            // it behind a fresh Configuration element: Configuration, X, Settings, Y gives
            // Configuration, Settings, Y.
            int clusterIndex = 1;
            for(; clusterIndex < elements.size(); ++clusterIndex) {
                if( elements.get(clusterIndex).getType().equals(ElementType.Settings)) {
                    break;
                }
            }

            for( ; clusterIndex < elements.size(); ++clusterIndex ) {
                newPath.elements.add(elements.get(clusterIndex));
            }
            
            // Without a Settings element nothing is copied, the size stays 1, and the method
            // throws.
            if( newPath.elements.size()  > 1 ) {
                return newPath;
            }
        }
            
        throw new InvalidPathException(logger, "Path cannot have a schema!", this);
    }
    
    /**
     * Find the position of the first occurence of type in this path.
     * @param type The type to find.
     * @return The index in the path or -1 if not found.
     */
    public int indexOfType(ElementType type) {
        int size = elements.size();
        for (int i = 0; i < size; ++i) {
            if (elements.get(i).getType().equals(type)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Validate a path value
     * @param value
     * @return The path value, less leading and trailing spaces.
     * @throws IllegalArgumentException if any invalid values are found in value.
     */
    public static String checkValue(String value) throws IllegalArgumentException {
        int length = value.length();
        
        // Empty input is rejected here; a null value fails earlier on length() with
        // NullPointerException.
        if(length < 1) {
            throw(new IllegalArgumentException("Empty value"));
        }
        
        boolean allSpaces = true;
        for(int i = 0; i < length; ++i) {
            int cur = value.charAt(i);
            if(invalidChars.indexOf(cur) >= 0) {
                throw(new IllegalArgumentException("Invalid character " + value.charAt(i) + " in component " + value));
            }  
            // Only ' ' counts as blank; tab, CR and LF are already rejected as invalid characters.
            if(cur != ' ') {
                allSpaces = false;
            }
        }
       
        if(allSpaces) {
            throw(new IllegalArgumentException("Blank value"));
        }

        // Trims only ' ' characters; both loops stop because at least one non-space character
        // exists. "  a b " becomes "a b".
        int start = 0, stop =  length - 1;
        while(value.charAt(start) == ' ')  {
            ++start;
        }
        while(value.charAt(stop) == ' ')  {
            --stop;
        }
        return value.substring(start, stop + 1);
    }

    /**
     * An element of a path
     */
    private static class Element {
        private final String value;
        private final ElementType type;
        private final int hashCode;
        
        /**
         * Create a new element for a path.
         * @param value The value of the element (e.g., the Enterprise name)
         * @param type
         */
        private Element(String value, ElementType type) {
            this.value = value;
            this.type = type;

            if (value != null) {
                // Upper-casing makes values that differ only in letter case hash alike, as the
                // equalsIgnoreCase check in equals needs.
                hashCode = type.hashCode() + value.toUpperCase().hashCode();
            } else {
                hashCode = type.hashCode();
            }
        }

        private String getValue() {
            return value;
        }

        private ElementType getType() {
            return type;
        }

        @Override
        public boolean equals(Object other) {
            if (other != null && other instanceof Element) {
                Element otherElement = (Element)other;
                // Differing cached hashes rule out equality early; matching hashes still need the
                // full comparison.
                if( hashCode != otherElement.hashCode ) {
                    return false;
                }
                if (value != null) {
                    return type.equals(otherElement.type) && value.equalsIgnoreCase(otherElement.value);
                } else {
                    // A null value matches only another null value of the same type.
                    return type.equals(otherElement.type) && otherElement.value == null;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
