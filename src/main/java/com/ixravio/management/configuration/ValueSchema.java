package com.ixravio.management.configuration;

import com.ixravio.management.logging.ManagementLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents information about a configuration setting value (the leaf items of a profile). This information can also
 * be used with the ConfigurationService to store values in profiles.
 * <br/>
 * 
 * 
 * @see com.ixravio.management.configuration.ProfileSchema
 */
public final class ValueSchema
{
    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.configuration");

    /**
     * Keyed by exact class, so subclasses and primitive types such as int.class are rejected. Each
     * array class maps to its component's converter.
     */
    private static final Map<Class<?>, Converter> allowedTypes = new HashMap<Class<?>, Converter>();

    /**
     * Dates are stored as text in this pattern: 14 digits, a dot, 3 millisecond digits, then a
     * literal Z, always in GMT as set by the static block below.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss.SSS'Z'");

    private final String name;
    private final Class<?> type;
    private final boolean array;
    private boolean modifiable;
    private final Converter converter;

    /**
     * Create a schema for a value of the given name, type, and modifability. Only certain classes can be used; String,
     * Date, Integer, Long, Double, Boolean, and the array equivalents can be used.
     * 
     * @param name The name of the value.
     * @param type The type of the value.
     * @param modifiable Whether the value can be set by the user.
     * @return The initialized value schema.
     * @throws IllegalOperationException - Thrown for invalid types.
     */
    public static ValueSchema getInstance(String name, Class<?> type, boolean modifiable) throws IllegalOperationException
    {
        return new ValueSchema(name, type, modifiable);
    }

    /*
     * Private constructor that initializes the internal datatype and array members.
     */
    private ValueSchema(String name, Class<?> type, boolean modifiable) throws IllegalOperationException
    {
        // Looked up before any field is set. An unknown type, or null, which HashMap accepts as a
        // lookup key, throws IllegalOperationException.
        converter = allowedTypes.get(type);
        if (converter == null)
        {
            throw new IllegalOperationException(logger, "Invalid type " + type + " specified for value schema!");
        }

        this.name = name;
        this.modifiable = modifiable;

        // For Integer[].class the stored type is Integer.class and array is true, so getType never
        // returns an array class.
        if (type.isArray())
        {
            this.type = type.getComponentType();
            this.array = true;
        }
        else
        {
            this.type = type;
            this.array = false;
        }

    }

    /**
     * Converts from string to the correct value type of this schema.
     * 
     * @param input The string to convert to the correct type.
     * @return The the object of the schema type formatted from the string.
     */
    public Object convertToObject(String input)
    {
        return converter.fromString(input);
    }

    /**
     * Converts the specified value to the stored form of this schema's type. If the initialValue object is not
     * compatible with the schema then null will be returned.
     * 
     * @param initialValue The object to convert.
     * @return The converted value.
     */
    public Object convertToValue(Object initialValue)
    {
        return converter.fromObject(initialValue);
    }

    /**
     * @return The name of the schema.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return What kind of object type the schema is. This method will work with arrays as well. For arrays this method
     * will return the component type.
     */
    public Class<?> getType()
    {
        return type;
    }

    /**
     * @return Whether or not the value can be changed. Non-modifiable values can't be set by the management service.
     */
    public boolean isModifiable()
    {
        return modifiable;
    }

    /**
     * @return Returns true if the value is an array. Otherwise returns false.
     */
    public boolean isArray()
    {
        return array;
    }

    /**
     * Sets the schema modifiable or non-modifiable.
     * 
     * @param modifiable Set to <code>true</code> to allow the schema to be modifiable.
     */
    public void setModifiable(boolean modifiable)
    {
        this.modifiable = modifiable;
    }

    private interface Converter
    {
        Object fromString(String inputString);

        Object fromObject(Object inputObject);
    }

    private static final Converter intConverter = new Converter()
        {
            public Object fromString(String str)
            {
                // Throws NumberFormatException for null or non-numeric text.
                return Integer.valueOf(str);
            }

            public Object fromObject(Object o)
            {
                // Any Number is narrowed: a Double 3.9 gives 3, and a Long 4294967297 wraps to 1.
                // Anything else gives null.
                return (o instanceof Number) ? Integer.valueOf( ((Number) o).intValue()) : null;
            }
        };

    private static final Converter longConverter = new Converter()
        {
            public Object fromString(String str)
            {
                return Long.valueOf(str);
            }

            public Object fromObject(Object o)
            {
                return (o instanceof Number) ? Long.valueOf( ((Number) o).longValue()) : null;
            }
        };

    private static final Converter doubleConverter = new Converter()
        {
            public Object fromString(String str)
            {
                return Double.valueOf(str);
            }

            public Object fromObject(Object o)
            {
                return (o instanceof Number) ? new Double( ((Number) o).doubleValue()) : null;
            }
        };

    private static final Converter booleanConverter = new Converter()
        {
            public Object fromString(String str)
            {
                // Only "true", ignoring case, gives true; null or any other text gives false,
                // never null.
                return Boolean.valueOf(str);
            }

            public Object fromObject(Object o)
            {
                // Strings such as "true" are not parsed here; only Boolean instances pass.
                return (o instanceof Boolean) ? o : null;
            }
        };

    private static final Converter stringConverter = new Converter()
        {
            public Object fromString(String str)
            {
                return str;
            }

            public Object fromObject(Object o)
            {
                // Any non-null object is accepted through its toString.
                return (o != null) ? o.toString() : null;
            }
        };

    static
    {
        // Runs before any conversion, so formatting and parsing always use GMT whatever the JVM
        // default zone is.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static final Converter dateConverter = new Converter()
        {

            public Object fromObject(Object o)
            {
                // SimpleDateFormat keeps state while it works, so the shared instance is locked.
                synchronized (dateFormatter)
                {
                    return (o instanceof Date) ? dateFormatter.format( (Date) o) : null;
                }
            }

            public Object fromString(String str)
            {
                try
                {
                    // Null passes through. Text the parser rejects is logged and gives null rather
                    // than throwing.
                    synchronized (dateFormatter)
                    {
                        return (str == null) ? null : dateFormatter.parse(str);
                    }
                }
                catch (ParseException e)
                {
                    logger.log(Level.SEVERE, "Invalid Date format." + str);
                    return null;
                }
            }
        };

    /**
     * Must follow the converter fields. Static initializers run in textual order, so placed above
     * them this block would register null converters.
     */
    static
    {
        allowedTypes.put(Integer.class, intConverter);
        allowedTypes.put(Double.class, doubleConverter);
        allowedTypes.put(Long.class, longConverter);
        allowedTypes.put(Boolean.class, booleanConverter);
        allowedTypes.put(String.class, stringConverter);
        allowedTypes.put(Date.class, dateConverter);
        // Arrays
        allowedTypes.put(Integer[].class, intConverter);
        allowedTypes.put(Double[].class, doubleConverter);
        allowedTypes.put(Long[].class, longConverter);
        allowedTypes.put(Boolean[].class, booleanConverter);
        allowedTypes.put(String[].class, stringConverter);
        allowedTypes.put(Date[].class, dateConverter);
    }
}
