/*
 * All tests share the embedded directory, loaded once with the settings and profiles LDIFs, so
 * their effects stay visible to each other: savesEditedProfiles rewrites beta,
 * createsListsAndDeletesProfiles creates and removes acme.dev.qa, and the tests that switch the
 * active profile set it back to the root, the empty name, in a finally block. Profile names are
 * dot-separated, one level per segment, and map to Configuration paths.
 */
package com.ixravio.management.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixravio.management.service.ElementType;
import com.ixravio.management.service.InvalidPathException;
import com.ixravio.management.service.Path;
import com.ixravio.management.test.TestDirectory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Profile names, effective profiles, the active profile and its listeners, and editing,
 * creating and deleting profiles, on the embedded directory loaded with the test settings and
 * profiles (root, "acme", "acme.dev" and "beta").
 */
public class ProfileManagerTest {

    @BeforeClass
    public static void load() throws Exception {
        TestDirectory.load(TestDirectory.useEmbedded(), "configuration/settings.ldif", "configuration/profiles.ldif");
    }

    @Test
    public void convertsNamesAndPaths() throws Exception {
        Path path = ProfileManager.convertNameToPath("acme.dev");
        // Only the first three element types are checked: Configuration, then EnterpriseProfile,
        // then Profile.
        assertEquals(ElementType.Configuration, path.getType(0));
        assertEquals(ElementType.EnterpriseProfile, path.getType(1));
        assertEquals(ElementType.Profile, path.getType(2));
        assertEquals("acme.dev", ProfileManager.convertPathToName(path));
        // The empty name is the root profile and round-trips to itself.
        assertEquals("", ProfileManager.convertPathToName(ProfileManager.convertNameToPath("")));

        // Copied so that path stays a profile path; the copy with Settings appended no longer
        // names a profile and is refused.
        Path settings = path.copy();
        settings.add(ElementType.Settings);
        assertThrows(IllegalArgumentException.class, () -> ProfileManager.convertPathToName(settings));
        // A child name containing a dot would read as two levels, so createProfile refuses it with
        // InvalidPathException.
        assertThrows(InvalidPathException.class, () -> ProfileManager.createProfile(path, "a.b"));
    }

    @Test
    public void rejectsEmptyProfileNames() throws Exception {
        // The doubled dot leaves an empty segment between acme and dev.
        assertThrows(IllegalArgumentException.class, () -> ProfileManager.convertNameToPath("acme..dev"));
        assertThrows(IllegalArgumentException.class,
                () -> ProfileManager.createProfile(ProfileManager.convertNameToPath("acme"), ""));
    }

    @Test
    public void mergesTheEffectiveProfile() throws Exception {
        ProfileEntry dev = ProfileManager.getEffectiveProfile(ProfileManager.convertNameToPath("acme.dev"));
        ProfileEntry logging = dev.getChildEntry("Logging");
        // dev's own Logging entry replaces the root's, and the static values fill in what it lacks.
        assertEquals("FINE", logging.getString("LogLevel"));
        // Root's Logging sets MaxLogSize to 100, yet dev's effective Logging has no value for it.
        assertFalse(logging.hasValue("MaxLogSize"));
        assertArrayEquals(new String[] {"/var/log/first.log", "/var/log/second.log"}, logging.getStringArray("LogFiles"));
        assertEquals("ACME", dev.getChildEntry("EnterpriseProperties").getString("ClientMnemonic"));
        // Effective profiles are read-only, so setting a value throws.
        assertThrows(IllegalOperationException.class, () -> logging.setString("LogLevel", "INFO"));

        ProfileEntry root = ProfileManager.getEffectiveProfile(ProfileManager.convertNameToPath(""));
        assertEquals("INFO", root.getChildEntry("Logging").getString("LogLevel"));
        assertEquals(100L, root.getChildEntry("Logging").getLong("MaxLogSize"));

        // Before any switch the active profile is the root, whose mnemonic is ROOT.
        assertEquals("ROOT", ProfileManager.getActiveMnemonic());
        ProfileManager.setActiveProfile("acme.dev");
        try {
            assertEquals("ACME", ProfileManager.getActiveMnemonic());
            assertEquals("America/Chicago", ProfileManager.getEnterpriseTimeZone().getID());
            assertEquals("https://transport.acme.test/cloud", ProfileManager.getCloudTransportURL());
            assertEquals("acme", ProfileManager.getActiveEnterprise());
        } finally {
            // Reset in finally so that later tests start from the root profile even when an
            // assertion above fails.
            ProfileManager.setActiveProfile("");
        }
    }

    @Test
    public void tellsListenersOfSwitchAndRefresh() throws Exception {
        final List<ProfileChangedNotification> heard = new ArrayList<ProfileChangedNotification>();
        ProfileChangedListener listener = new ProfileChangedListener() {
            public void onProfileChanged(ProfileChangedNotification notification) {
                heard.add(notification);
            }
        };
        // Taken before the listener is added, so the first notification's old profile must be this
        // very object.
        ProfileEntry before = ProfileManager.getActiveProfile();
        ProfileManager.addProfileChangedListener(listener);
        try {
            ProfileManager.setActiveProfile("acme");
            ProfileManager.refreshActiveProfile();
        } finally {
            ProfileManager.setActiveProfile("");
            ProfileManager.removeProfileChangedListener(listener);
        }

        // Three notifications: the switch to acme, the refresh, and the switch back to the root in
        // the finally block; only the first two are inspected.
        assertEquals(3, heard.size());
        assertTrue(heard.get(0).profileSwitched());
        assertSame(before, heard.get(0).getOldProfile());
        assertEquals("ACME", heard.get(0).getNewProfile().getChildEntry("EnterpriseProperties").getString("ClientMnemonic"));
        // Switching from the root to acme reports EnterpriseProperties as modified, where the
        // mnemonic changes from ROOT to ACME, but not Logging.
        assertTrue(heard.get(0).isSectionModified("EnterpriseProperties"));
        assertFalse(heard.get(0).isSectionModified("Logging"));
        // A refresh is not a switch, and its old profile is the same object the switch produced.
        assertFalse(heard.get(1).profileSwitched());
        assertSame(heard.get(0).getNewProfile(), heard.get(1).getOldProfile());
    }

    @Test
    public void savesEditedProfiles() throws Exception {
        Path beta = ProfileManager.convertNameToPath("beta");
        ProfileEntry profile = ProfileManager.getProfile(beta);
        // Deletes one section and creates another in the same edit; saveChanges then writes both,
        // which the fresh read below confirms.
        profile.deleteChildEntry("EnterpriseProperties");
        ProfileEntry logging = profile.createChildEntry("Logging");
        logging.setString("LogLevel", "WARNING");
        logging.setLong("MaxLogSize", 5);
        logging.setBoolean("ConsoleEnabled", true);
        logging.setArray("LogFiles", new String[] {"/tmp/a.log", "/tmp/b.log"});
        // LogLevel is single-valued, so an array for it is refused, and LogFiles takes only an
        // array, so a plain string through setArray is refused too.
        assertThrows(IllegalOperationException.class, () -> logging.set("LogLevel", new String[] {"SEVERE"}));
        assertThrows(IllegalOperationException.class, () -> logging.setArray("LogFiles", "/tmp/c.log"));
        profile.saveChanges();

        ProfileEntry read = ProfileManager.getProfile(beta);
        // Only Logging is left, showing the EnterpriseProperties deletion was saved.
        assertEquals(Arrays.asList("Logging"), Arrays.asList(read.listChildEntries()));
        ProfileEntry readLogging = read.getChildEntry("Logging");
        assertEquals("WARNING", readLogging.getString("LogLevel"));
        assertEquals(5L, readLogging.getLong("MaxLogSize"));
        assertTrue(readLogging.getBoolean("ConsoleEnabled"));
        assertArrayEquals(new String[] {"/tmp/a.log", "/tmp/b.log"}, readLogging.getStringArray("LogFiles"));

        // A single value can be deleted and saved on its own; the next fresh read no longer has
        // it.
        readLogging.delete("MaxLogSize");
        read.saveChanges();
        assertFalse(ProfileManager.getProfile(beta).getChildEntry("Logging").hasValue("MaxLogSize"));
    }

    @Test
    public void createsListsAndDeletesProfiles() throws Exception {
        Path dev = ProfileManager.convertNameToPath("acme.dev");
        // createProfile makes the child qa, and saveChanges writes it under acme.dev, giving the
        // name acme.dev.qa.
        ProfileManager.createProfile(dev, "qa").saveChanges();
        Path qa = ProfileManager.convertNameToPath("acme.dev.qa");
        assertArrayEquals(new Path[] {qa}, ProfileManager.listChildProfiles(dev));
        // The effective qa profile takes LogLevel FINE from acme.dev above it.
        assertEquals("FINE", ProfileManager.getEffectiveProfile(qa).getChildEntry("Logging").getString("LogLevel"));

        // deleteProfile acts at once, with no saveChanges, and getProfile on the deleted path then
        // throws.
        ProfileManager.deleteProfile(qa);
        assertArrayEquals(new Path[0], ProfileManager.listChildProfiles(dev));
        assertThrows(InvalidPathException.class, () -> ProfileManager.getProfile(qa));
        assertThrows(IllegalArgumentException.class, () -> ProfileManager.deleteProfile(ProfileManager.convertNameToPath("")));
    }
}
