/*
 * Finds versioned archive files near a source location, reads manifest Class-Path entries, and
 * parses and orders version strings. findJar and findArchiveFiles call findFile, which searches a
 * directory, then its lib subdirectory, then IDE and Maven build-output folders. In each directory
 * findFileInDirectory builds a regex with compileFilePattern, keeps the highest-ranked Version
 * among matching files, and adds the best "-nl" companion jar found by findNLJarInDirectory. When
 * the filesystem search finds nothing, the name is resolved against the source URI and probed by
 * opening a stream. The only shared state is the static logger and the OpenVMS flag.
 */
package com.ixravio.management.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClassLoaderUtil
{
      
    private static final Logger logger = Logger.getLogger("com.ixravio.management.bootstrap");
      
    /**
     * Computed once at class load from the os.name property and read only by makeValid.
     */
    private static final boolean isVMS = System.getProperty("os.name", "").toLowerCase().indexOf("openvms") >= 0;
    
    /**
     * Reads the manifest from a directory tree or a jar, chosen by whether the URI names a
     * directory, and splits Class-Path on single whitespace characters, so "a.jar  b.jar" with two
     * spaces yields an empty middle entry. When there is no manifest or no Class-Path attribute,
     * an empty array is returned. new File(uri) accepts only hierarchical file: URIs.
     */
    public static String[] getJarClasspath(URI uri) 
    {
        File file = new File(uri);

        Manifest man;
        if (file.isDirectory()) 
        {
            man = getManifest(uri);
        }
        else
        {
            man = getManifestInJar(uri);
        }
        
        if (man != null) 
        {
            String classpath = man.getMainAttributes().getValue("Class-Path");
            if (classpath != null)
            {
                return classpath.split("\\s");
            }
        }
        
        return new String[0];
    }
    
    /**
     * Strips a "jar:" wrapper and everything from "!/" on, so "jar:file:/a/b.jar!/x/Y.class"
     * becomes "file:/a/b.jar". Returns null when the path does not exist or the string is not a
     * valid URI.
     */
    public static File toFile(URL url)
    {
        String uriString = url.toExternalForm();
        if (uriString.startsWith("jar:"))
        {
            int term = uriString.indexOf("!/");
            if (term < 0)
            {
                term = uriString.length();
            }
            uriString = uriString.substring(4, term);
        }
        if (uriString.matches("^file://[^/].*"))
        {
            uriString = "file:////" + uriString.substring(7);
        }
        try
        {
            File file = new File(new URI(uriString));
            if (!file.exists())
                return null;
            return file;
        }
        catch (URISyntaxException e)
        {
            logger.logp(Level.INFO, "ClassLoaderUtil", "toFile", "Error converting "+url+" to file.", e);
            return null;
        }
    }
    
    public static URI findJar(String jarName, URI sourceURI)
    {
        return findArchiveFile(jarName, sourceURI, "jar");
    }
    
    public static URI[] findJarAndNL(String jarName, URI sourceURI)
    {
        return findArchiveFiles(jarName, sourceURI, "jar");
    }

    /**
     * Element 0 is the chosen archive; any "-nl" companion at index 1 is dropped here.
     */
    public static URI findArchiveFile(String fileName, URI sourceURI, String fileExtension)
    {
        URI[] resultList = findArchiveFiles(fileName, sourceURI, fileExtension);
        if (resultList != null)
        {
            return resultList[0];
        }
        else
        {
            return null;
        }
    }

    /**
     * The filesystem search runs first. Only when it fails is the name, given an extension by
     * makeFile, resolved against sourceURI. A MalformedURLException or IOException makes the
     * result null.
     */
    public static URI[] findArchiveFiles(String fileName, URI sourceURI, String fileExtension)
    {
        File file = new File(sourceURI);
        URI[] resultList = findFile(fileName, file, fileExtension);
        if (resultList != null)
            return resultList;
        try
        {
            URI result = sourceURI.resolve(makeFile(fileName, fileExtension));
            // Opening and immediately closing the stream serves only to prove the resolved
            // resource exists.
            result.toURL().openStream().close();
            return new URI[] {result};
        }
        catch (MalformedURLException e)
        {
            return null;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private static URI[] findFile(String fileName, File file, String fileExtension)
    {
        // A source that is a file, for example a jar, or a directory named "bin" in any case, is
        // replaced by its parent, so siblings of the source are searched.
        if (!file.isDirectory() || file.getName().equalsIgnoreCase("bin"))
        {
            file = file.getParentFile(); // search the containing directory
        }
        
        URI[] result = findFileInDirectory(file, fileName, fileExtension);
        if (result != null)
            return result;
        
        File libDir = new File(file, "lib");
        if (libDir.isDirectory())
        {
            result = findFileInDirectory(libDir, fileName, fileExtension);
            if (result != null)
                return result;
        }
        
        // Looks for a project folder named after the bare name with a bin subfolder; "core.jar"
        // gives "core/bin". The folder itself is returned, not an archive.
        File sourceDir = new File(file, raw(fileName,fileExtension)+"/bin"); // eclipse IDE stuff.
        if (sourceDir.exists() && sourceDir.isDirectory())
        {
            return new URI[] {sourceDir.toURI()};
        }
        
        // The same lookup for a Maven-style "core/target/classes" output folder, tried only after
        // the bin folder.
        sourceDir = new File(file, raw(fileName,fileExtension)+"/target/classes"); // Maven
        if (sourceDir.exists() && sourceDir.isDirectory())
        {
            return new URI[] {sourceDir.toURI()};
        }
        
        return null; //failure
    }

    /**
     * Turns a name containing no extension into a name with an
     * extension of ".fileExtension".
     * However, if the name has any recognizable suffix, then the name is
     * left unchanged.
     * 
     * @param fileName partial file name
     * @param fileExtension extension to add if no extension observed
     * @return file name with appropriate extension
     */
    private static String makeFile(String fileName, String fileExtension)
    {
        // Only the text after the last period is checked, so "foo-1.0" has suffix ".0", is not
        // recognised, and becomes "foo-1.0.jar", while "lib.ZIP" is returned as is.
        int lastPeriod = fileName.lastIndexOf('.');
        if (lastPeriod >= 0)
        {
            String suffix = fileName.substring(lastPeriod);
            if (suffix.equalsIgnoreCase(".jar")
                    || suffix.equalsIgnoreCase(".zip")
                    || suffix.equalsIgnoreCase(".ear")
                    || suffix.equalsIgnoreCase(".war")
                    )
            {
                return fileName;
            }
        }
        return fileName+"."+fileExtension;
    }

    /**
     * Resolving "META-INF/MANIFEST.MF" replaces the last path segment, so a directory URI must end
     * with "/" to look inside that directory rather than beside it. The finally block closes the
     * stream whether or not parsing succeeds.
     */
    private static Manifest getManifest(URI uri) {
        try {
            URL manifestURL = uri.resolve("META-INF/MANIFEST.MF")
            .toURL();
            InputStream stream = manifestURL.openStream();
            try {
                return new Manifest(stream);
            }
            finally {
                stream.close();
            }
        } catch (IOException e) {
            // For a compiled-classes folder such as ".../proj/bin/", a second attempt reads
            // ".../proj/META-INF/MANIFEST.MF" from the parent.
            if (uri.getPath().endsWith("/bin/")) {
                try {
                    URL manifestURL = uri.resolve("../META-INF/MANIFEST.MF")
                    .toURL();
                    InputStream stream = manifestURL.openStream();
                    try {
                        return new Manifest(stream);
                    }
                    finally {
                        stream.close();
                    }
                } catch (IOException e2) {
                    logger.logp(Level.FINE, "ClassLoaderUtil", "getManifest", "No manifest found in " + uri, e);
                    return null;
                }
            }
            logger.logp(Level.FINE, "ClassLoaderUtil", "getManifest", "No manifest found in " + uri, e);
            return null;
        }
    }
    
    private static Manifest getManifestInJar(URI uri) 
    {
        try
        {
            URL url = uri.toURL();
            if (!url.getProtocol().equalsIgnoreCase("jar:")) 
            {
                // Wrapping the URL as "jar:<url>!/" makes openConnection return a JarURLConnection
                // whose getManifest reads the archive's manifest.
                url = new URL("jar:" + url.toString() + "!/");
            }
            JarURLConnection jar = (JarURLConnection) url.openConnection();
            Manifest man = jar.getManifest();
            if (man == null)
            {
                // A missing manifest is logged at FINE and returned as null. Connection or read
                // errors are logged at WARNING below and also give null.
                logger.logp(Level.FINE, "ClassLoaderUtil", "getManifestInJar", "No manifest found in {0}", url);
            }
            return man;
        } 
        catch (IOException e) 
        {
            logger.logp(Level.WARNING, "ClassLoaderUtil", "getManifestInJar", "Error connecting to URL " + uri.toString(), e);
            return null;
        }
    }
    
    /**
     * Splits on '.' or '_' and parses each part as a long, so "1.2_3" with a non-null extra gives
     * {1,2,3,-1}. The trailing -1 makes compareVersions rank it below {1,2,3}. A null string gives
     * {0}. Non-numeric parts, including an empty string, throw NumberFormatException.
     */
    public static long[] getVersion(String versionString, String extra)
    {
        if (versionString == null)
        {
            return new long[] {0};
        }
        String[] nums = versionString.split("[\\.\\_]");
        int length = nums.length;
        if (extra != null)
        {
            length += 1;
        }
        long[] result = new long[length];
        for (int i = 0; i < nums.length; i++)
        {
            result[i] = Long.parseLong(nums[i]);
        }
        if (extra != null)
        {
            result[length-1] = -1;
        }
        return result;
    }
    
    /**
     * Unlike the public overload, null gives an empty array and there is no trailing marker.
     * Version(Matcher) uses this form.
     */
    private static long[] getVersion(String versionString)
    {
        if (versionString == null)
        {
            return new long[0];
        }
        String[] nums = versionString.split("[\\.\\_]");
        int length = nums.length;
        long[] result = new long[length];
        for (int i = 0; i < nums.length; i++)
        {
            result[i] = Long.parseLong(nums[i]);
        }
        return result;
    }
    
    /**
     * Returns true when version1 is greater than or equal to version2. Shared components are
     * compared first. After that the longer array wins only if its next component is non-negative:
     * {1,2,5} vs {1,2} is true, {1,2,-1} vs {1,2} is false, and equal arrays give true.
     */
    public static boolean compareVersions(long[] version1, long[] version2) {
        int sharedLen = Math.min(version1.length, version2.length);
        // first compare the shared length of both.
        for (int i = 0; i < sharedLen; i++) {
            if (version1[i] > version2[i]) {
                return true; // version1 > version2
            }
            else
            if (version2[i] > version1[i]) {
                return false; // version2 > version1
            }
        }
        // the longer version wins unless its next component is negative.
        if (version1.length > version2.length) {
            return version1[version2.length] >= 0;
        }
        else
        if (version1.length < version2.length) {
            return version2[version1.length] < 0;
        }
        // They are equal!
        return true;
    }
    
    public static Pattern compileJarPattern(String jarName)
    {
        return compileFilePattern(jarName, "jar");
    }
    
    /**
     * Groups are 1=name, 2=numeric version, 3=qualifier and 4=snapshot marker, and
     * Version(Matcher) relies on that numbering. A given name is quoted literally with \Q..\E. A
     * null name matches alphanumeric runs joined by '-', '.' or '_'. Because the qualifier is
     * lazily optional, "core-1.2.3-SNAPSHOT.jar" gives version "1.2.3", no qualifier and snapshot
     * "-SNAPSHOT", while "core-2.0-rc1.jar" gives qualifier "rc1". fileExtension is inserted as
     * regex text, unquoted, and the whole pattern is case-insensitive.
     */
    public static Pattern compileFilePattern(String fileName, String fileExtension)
    {
        StringBuffer pattern = new StringBuffer();
        
        if (fileName == null)
        {
            pattern.append("((?:\\p{Alnum}+)(?:[-\\.\\_](?:\\p{Alnum}+))*?)");
        }
        else
        {
            pattern.append("(\\Q");
            pattern.append(fileName);
            pattern.append("\\E)");
        }
        // Match version, qualifier
        pattern.append("(?:-(\\d+(?:[\\.\\_]\\d+)*)(?:-?(.+?))??)?");
        //                 2=version                3=qualifier
        // Match -SNAPSHOT or -<timestamp>-<build number>
        pattern.append("(-DEV|-SNAPSHOT|-SNAP|-\\d{8}[\\.\\_]\\d{6}-\\d+)?");
        //                4=snapshot
        // Match the extension
        pattern.append("(?:\\."+fileExtension+")?");
        return Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE);
    }
    
    /**
     * The same as compileFilePattern, but "-nl" must follow the name directly and the extension is
     * fixed to ".jar", so "core-nl-1.0.jar" matches with version "1.0".
     */
    public static Pattern compileNLJarPattern(String jarName)
    {
        StringBuffer pattern = new StringBuffer();
        
        if (jarName == null)
        {
            pattern.append("((?:\\p{Alnum}+)(?:[-\\.\\_](?:\\p{Alnum}+))*?)");
        }
        else
        {
            pattern.append("(\\Q");
            pattern.append(jarName);
            pattern.append("\\E)");
        }
        // Match -nl and version, qualifier
        pattern.append("-nl(?:-(\\d+(?:[\\.\\_]\\d+)*)(?:-?(.+?))??)?");
        //                    2=version              3=qualifier
        // Match -SNAPSHOT or -<timestamp>-<build number>
        pattern.append("(-DEV|-SNAPSHOT|-SNAP|-\\d{8}[\\.\\_]\\d{6}-\\d+)?");
        //                4=snapshot
        // Match .jar
        pattern.append("(?:\\.jar)?");
        return Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE);
    }
    
    /**
     * Group 1 wraps the whole expression, so version, qualifier and snapshot land in groups 2, 3
     * and 4, the same numbers as in the file patterns. Version(Matcher) can therefore read either.
     * Here the dash before the snapshot marker is optional.
     */
    private static final Pattern versionPattern = Pattern.compile(
            "((?:(\\d+(?:[\\.\\_]\\d+)*)(?:-?(.+?))??)?" +
            // Match -SNAPSHOT or -<timestamp>-<build number>
            "(?:-?(DEV|SNAPSHOT|SNAP|\\d{8}[\\.\\_]\\d{6}-\\d+))?)", 
            //                      3=qualifier           4=snapshot
            Pattern.CASE_INSENSITIVE);
    
    /**
     * The whole string must match, so "1.4-SNAPSHOT" yields version {1,4} with snapshot set. A
     * non-matching string gives null.
     */
    public static Version parseVersion(String version)
    {
        Matcher m = versionPattern.matcher(version);
        if (m.matches())
            return new Version(m);
        return null;
    }

    /**
     * The pattern is built from the name without its extension, so "core" and "core.jar" both find
     * "core-1.0.jar". Names accepted by the filter are matched again to read their groups. Only
     * regular files count. If nothing matches, or the directory is missing, the result is null.
     */
    private static URI[] findFileInDirectory(File dir,
            String fileName, String fileExtension)
    {
        if (dir.exists() && dir.isDirectory())
        {
            Pattern pattern = compileFilePattern(raw(fileName, fileExtension), fileExtension);
            File[] files = dir.listFiles(new FilePatternFilter(pattern));
            File best = null;
            Version bestVer = null;
            for (int i=0; i<files.length; i++)
            {
                if (files[i].isFile())
                {
                    Matcher match = pattern.matcher(files[i].getName());
                    if (match.matches())
                    {
                        Version newVer = new Version(match);
                        // The strict less-than keeps the earlier file when two rank equal, and the
                        // order of listFiles is not specified.
                        if (bestVer == null || bestVer.compareTo(newVer)<0)
                        {
                            bestVer = newVer;
                            best = files[i];
                        }
                    }
                }
            }
            if (best!=null)
            {
                // The "-nl" companion is looked up only after a main archive is found. It is
                // always searched as a jar, whatever the main extension.
                URI trans = findNLJarInDirectory(dir, fileName);
                if (trans != null)
                {
                    return new URI[] {best.toURI(), trans};
                }
                else
                {
                    return new URI[] {best.toURI()};
                }
            }
        }
        return null;
    }

    private static URI findNLJarInDirectory(File dir,
            String jarName)
    {
        if (dir.exists() && dir.isDirectory())
        {
            Pattern pattern = compileNLJarPattern(raw(jarName, "jar"));
            File[] files = dir.listFiles(new FilePatternFilter(pattern));
            File best = null;
            Version bestVer = null;
            for (int i=0; i<files.length; i++)
            {
                if (files[i].isFile())
                {
                    Matcher match = pattern.matcher(files[i].getName());
                    if (match.matches())
                    {
                        Version newVer = new Version(match);
                        if (bestVer == null || bestVer.compareTo(newVer)<0)
                        {
                            bestVer = newVer;
                            best = files[i];
                        }
                    }
                }
            }
            if (best!=null)
            {
                return best.toURI();
            }
        }
        return null;
    }

    /**
     * Holds one Matcher and resets it for each name. A Matcher is not safe for concurrent use, so
     * each instance serves a single listFiles call.
     */
    private static class FilePatternFilter implements FileFilter
    {
        private final Matcher matcher;
        
        FilePatternFilter(Pattern pattern)
        {
            matcher = pattern.matcher("");
        }
        
        public boolean accept(File pathname)
        {
            return matcher.reset(pathname.getName()).matches();
        }
    }
    
    /**
     * Orders versions by numeric components, with missing components read as zero, so 1.2 equals
     * 1.2.0. An absent or blank qualifier ranks above any qualifier, and qualifiers compare
     * case-insensitively after trimming and mapping '.' to '_'. Last, a snapshot ranks below a
     * non-snapshot.
     */
    public static class Version implements Comparable<Version>
    {
        private static final long[] EMPTY = new long[0];
        private final long[] version;
        private final String qualifier;
        private final boolean isSnapshot;
        
        public Version(long[] version, String qualifier, boolean isSnapshot)
        {
            this.version = (version != null) ? version : EMPTY;
            this.qualifier = qualifier;
            this.isSnapshot = isSnapshot;
        }
        
        public Version(Matcher m)
        {
            String gVer = m.group(2);
            if (gVer != null)
            {
                this.version = ClassLoaderUtil.getVersion(gVer);
            }
            else
            {
                this.version = EMPTY;
            }
            this.qualifier = m.group(3);
            String gSnap = m.group(4);
            // The snapshot flag is set only when group 4 matched non-empty text.
            this.isSnapshot = (gSnap == null) ? false : (gSnap.length() > 0);
        }
        
        public int compareTo(Version other)
        {
            // The shorter array is padded with zeros up to the longer length, so {1} vs {1,0,1}
            // compares 0 against 1 at index 2 and returns -1.
            int stop = Math.max(this.version.length, other.version.length);
            for (int i=0; i<stop; i++)
            {
                long cur = (i < this.version.length) ? this.version[i] : 0;
                long otherCur = (i < other.version.length) ? other.version[i] : 0;
                if (cur < otherCur)
                    return -1;
                if (cur > otherCur)
                    return 1;
            }
            if (this.qualifier == null || this.qualifier.trim().length() == 0)
            {
                if (other.qualifier != null && other.qualifier.trim().length() > 0)
                    return 1;
            }
            else
            {
                if (other.qualifier == null || other.qualifier.trim().length() == 0)
                    return -1;
                String cur = this.qualifier.trim().replace('.', '_');
                String otherCur = other.qualifier.trim().replace('.', '_');
                int diff = cur.compareToIgnoreCase(otherCur);
                if (diff != 0)
                    return diff;
            }
            if (this.isSnapshot == other.isSnapshot)
                return 0; // version.qualifier == version.qualifier
            return this.isSnapshot ? -1 : 1;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            return (obj instanceof Version && compareTo((Version) obj) == 0);
        }
        
        @Override
        public int hashCode()
        {
            // Trailing zero components add base*0, so versions that compareTo treats as equal,
            // such as 1.2 and 1.2.0, hash alike. The qualifier is normalised like compareTo, and a
            // null qualifier hashes the same as a blank one. Integer overflow wraps, and the cast
            // keeps only the low 32 bits of each component.
            int hash = 0;
            int base = 172891231;
            for (int i=0; i<version.length; i++)
            {
                hash += base * (int) version[i];
                base *= 78123;
            }
            if (this.qualifier != null)
                hash += this.qualifier.trim().replace('.', '_').toLowerCase().hashCode();
            else
                hash += "".hashCode();
            if (this.isSnapshot)
                hash -= 901217724;
            return hash;
        }
        
        public boolean isSnapshot()
        {
            return isSnapshot;
        }
        
        public String getQualifier()
        {
            return qualifier;
        }
        
        public long[] getVersion()
        {
            return version;
        }
        
        @Override
        public String toString()
        {
            // The qualifier is appended with no separator, so {1,2} with "rc1" and snapshot set
            // prints "1.2rc1-SNAPSHOT".
            StringBuffer result = new StringBuffer();
            for (int i=0; i<version.length; i++)
            {
                if (i > 0)
                    result.append('.');
                result.append(version[i]);
            }
            if (qualifier != null)
                result.append(qualifier);
            if (isSnapshot)
                result.append("-SNAPSHOT");
            return result.toString();
        }
    }
    
    /**
     * Fills 4096-byte chunks and stores each full one, then copies the chunks and the partial tail
     * into one array. For 10000 bytes that is two stored chunks and an offset of 1808. The loop
     * ends when read returns -1. A read of 0 cannot occur because the requested length is never
     * zero. The stream is not closed here.
     */
    public static byte[] readFromStream(InputStream stream) throws IOException
    {
        ArrayList<byte[]> data = new ArrayList<byte[]>();
        byte[] buffer = new byte[4096];
        int offset = 0;
        int size = stream.read(buffer, offset, buffer.length - offset);
        while (size > 0)
        {
            offset += size;
            if (offset == buffer.length)
            {
                data.add(buffer);
                buffer = new byte[4096];
                offset = 0;
            }
            size = stream.read(buffer, offset, buffer.length - offset);
        }
        int count = data.size();
        byte[] result = new byte[count * 4096 + offset];
        for (int i=0; i<count; i++)
        {
            System.arraycopy(data.get(i), 0, result, i*4096, 4096);
        }
        System.arraycopy(buffer, 0, result, count * 4096, offset);
        return result;
    }
    
    public static String raw(String fileName,
            String fileExtension)
    {
        // The name is lowercased and the extension is compared as given, so raw("Core.JAR","jar")
        // gives "Core", while an upper-case extension argument never matches.
        if (fileName.toLowerCase(Locale.getDefault()).endsWith("."+fileExtension))
        {
            return fileName.substring(0, fileName.length() - (1+fileExtension.length()));
        }
        return fileName;
    }

    /**
     * Only on OpenVMS are periods replaced with '_', keeping the final period for a recognised
     * archive suffix: "a.b.c.jar" becomes "a_b_c.jar" and "a.b.txt" becomes "a_b_txt". On other
     * systems the name is returned unchanged.
     */
    public static String makeValid(String fileName)
    {
        if (ClassLoaderUtil.isVMS)
        {
            int lastPeriod = fileName.lastIndexOf('.');
            if (lastPeriod >= 0)
            {
                String suffix = fileName.substring(lastPeriod);
                String prefix = fileName.substring(0,lastPeriod);
                prefix = prefix.replace('.', '_');
                if (!(suffix.equalsIgnoreCase(".jar")
                        || suffix.equalsIgnoreCase(".zip")
                        || suffix.equalsIgnoreCase(".ear")
                        || suffix.equalsIgnoreCase(".war")
                        ))
                {
                    suffix = suffix.replace('.', '_');
                }
                return prefix + suffix;
            }
        }
        return fileName;
    }

    /**
     * For a .class file, the code walks up until a folder whose lowercased name contains fileName
     * and returns that folder's parent. "/ws/core/bin/com/x/A.class" with "core" gives "/ws/". An
     * archive file gives its parent folder and a directory gives itself. Returns null when the URL
     * is not an existing file or no folder matches.
     */
    public static URI getBaseURI(URL resourceURL, String fileName)
    {
        File file = ClassLoaderUtil.toFile(resourceURL);
        if (file == null)
            return null;
        if (file.getName().endsWith(".class"))
        {
            while (file != null && file.getName().toLowerCase().indexOf(fileName) < 0)
            {
                file = file.getParentFile();
            }
            if (file == null)
                return null;
            file = file.getParentFile();
        }
        else
        if (file.isFile())
        {
            file = file.getParentFile();
        }
        return file.toURI();
    }
    
}
