/*
 * Tests the update that the starter applies on start from update/calvevo.update, a file of four
 * lines such as instance-1, a version, the package md5 and event-7. setUp copies the agent
 * directory and keeps the original core bytes, so each test can tell whether the core was
 * replaced. Successful and failed updates are told apart by the eventResult that the starter
 * passes to the core. In every case the update file must be gone afterwards.
 */
package com.calvevo.starter;

import static com.calvevo.starter.ForkedAgent.agentOption;
import static com.calvevo.starter.ForkedAgent.bytes;
import static com.calvevo.starter.ForkedAgent.copyAgentDir;
import static com.calvevo.starter.ForkedAgent.pipe;
import static com.calvevo.starter.ForkedAgent.runJava;
import static com.calvevo.starter.ForkedAgent.startAgentLine;
import static com.calvevo.starter.ForkedAgent.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelfUpdateIT {

    /**
     * Used both in the zip file name and in the update file, so the two always agree.
     */
    private static final String NEW_VERSION = "2.9.9";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File agentDir;
    private File updateDir;
    private File updateInfo;
    private byte[] oldCore;
    private File zip;

    @Before
    public void setUp() throws Exception {
        agentDir = copyAgentDir(tmp.newFolder("agent"));
        updateDir = new File(agentDir, "update");
        updateDir.mkdirs();
        updateInfo = new File(updateDir, "calvevo.update");
        oldCore = bytes(new File(agentDir, "calvevo-agent-core.jar"));
        // Only a name here; the file exists only after updatePackage writes it.
        zip = new File(updateDir, "calvevo-agent-java-" + NEW_VERSION + ".zip");
    }

    /** The current core rewritten with the comment "new core", so that the update can be told apart. */
    private byte[] newCore() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies every entry of the old core into a new jar, so only the archive comment differs,
        // and ZipFile.getComment can read it back.
        ZipOutputStream out = new ZipOutputStream(bytes);
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(oldCore));
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            // A fresh entry carries only the name, so no sizes recorded in the old entry can clash
            // with the recompressed data.
            out.putNextEntry(new ZipEntry(entry.getName()));
            pipe(in, out);
        }
        out.setComment("new core");
        out.close();
        return bytes.toByteArray();
    }

    /** Writes calvevo-agent-java-<version>.zip and returns its md5. */
    private String updatePackage(boolean withCore) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        if (withCore) {
            // Entries sit under agent/, and the test expects their contents to end up in the agent
            // directory.
            out.putNextEntry(new ZipEntry("agent/calvevo-agent-core.jar"));
            out.write(newCore());
        }
        out.putNextEntry(new ZipEntry("agent/extensions/x.jar"));
        out.write("x".getBytes("UTF-8"));
        // A name that also exists locally, so the test can check that the local copy is kept.
        out.putNextEntry(new ZipEntry("agent/extensions/keep.xml"));
        out.write("from the update".getBytes("UTF-8"));
        out.close();
        // The hex md5 of the written zip, zero-padded to 32 digits because BigInteger drops
        // leading zeros; a digest starting with byte 0x0a gives "0a..." rather than "a...".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes(zip))));
    }

    private String start() throws Exception {
        String line = startAgentLine(runJava(agentOption(agentDir), "-version"));
        assertNotNull(line);
        return line;
    }

    private void assertCurrentCoreKept() throws IOException {
        assertArrayEquals(oldCore, bytes(new File(agentDir, "calvevo-agent-core.jar")));
    }

    @Test
    public void updateReplacesCoreAndExtensionsAfterBackup() throws Exception {
        File extensions = new File(agentDir, "extensions");
        write(new File(extensions, "keep.xml"), "kept");
        write(updateInfo, "instance-1\n" + NEW_VERSION + "\n" + updatePackage(true) + "\nevent-7\n");

        String line = start();
        assertTrue(line, line.contains("eventId=event-7"));
        // A completed update reports 0; the tests below expect 1, 3 and 6 for the failures they
        // set up.
        assertTrue(line, line.contains("eventResult=0"));
        ZipFile core = new ZipFile(new File(agentDir, "calvevo-agent-core.jar"));
        // The archive comment proves that the new core jar replaced the old one.
        assertEquals("new core", core.getComment());
        core.close();
        assertTrue(new File(extensions, "x.jar").isFile());
        // keep.xml keeps its local text although the package holds another version of it.
        assertArrayEquals("kept".getBytes("UTF-8"), bytes(new File(extensions, "keep.xml")));
        assertFalse(updateInfo.exists());
        // Exactly one backup directory is expected, holding the core, the properties and the
        // extensions as they were before the update.
        File[] backups = new File(agentDir, "backup").listFiles();
        assertEquals(1, backups.length);
        assertArrayEquals(oldCore, bytes(new File(backups[0], "calvevo-agent-core.jar")));
        assertTrue(new File(backups[0], "calvevo.properties").isFile());
        assertTrue(new File(backups[0], "extensions/keep.xml").isFile());
    }

    @Test
    public void sameVersionIsReportedAndDropped() throws Exception {
        JarFile starter = new JarFile(new File(agentDir, "calvevo-agent-java.jar"));
        // Reads the built starter's own version, so the update file names exactly the running
        // version.
        String version = starter.getManifest().getMainAttributes().getValue("Agent-Version");
        starter.close();
        // No package exists and the md5 is too short, so only the same-version check can explain
        // the result.
        write(updateInfo, "instance-1\n" + version + "\n0123\nevent-7\n");
        String line = start();
        assertTrue(line, line.contains("eventResult=1"));
        assertFalse(updateInfo.exists());
        assertCurrentCoreKept();
    }

    @Test
    public void md5MismatchIsReportedAndDropsTheUpdate() throws Exception {
        updatePackage(true);
        // A wrong md5 for a package that does exist; the package itself is expected to be deleted
        // too.
        write(updateInfo, "instance-1\n" + NEW_VERSION + "\n0123456789abcdef0123456789abcdef\nevent-7\n");
        String line = start();
        assertTrue(line, line.contains("eventResult=3"));
        assertFalse(updateInfo.exists());
        assertFalse(zip.exists());
        assertCurrentCoreKept();
    }

    @Test
    public void packageWithoutCoreIsReported() throws Exception {
        // The package lacks agent/calvevo-agent-core.jar but its md5 is right, so only the missing
        // core can fail it.
        write(updateInfo, "instance-1\n" + NEW_VERSION + "\n" + updatePackage(false) + "\nevent-7\n");
        String line = start();
        assertTrue(line, line.contains("eventResult=6"));
        assertFalse(updateInfo.exists());
        assertCurrentCoreKept();
    }

    @Test
    public void malformedUpdateInfoIsDropped() throws Exception {
        updatePackage(true);
        // A single line where four are expected.
        write(updateInfo, "instance-1\n");
        String line = start();
        // A malformed file reports no event to the core at all.
        assertFalse(line, line.contains("eventId"));
        assertFalse(updateInfo.exists());
        assertCurrentCoreKept();
    }

    @Test
    public void missingPackageIsDropped() throws Exception {
        // No zip is written in this test, so the package for this version is absent.
        write(updateInfo, "instance-1\n" + NEW_VERSION + "\n0123\nevent-7\n");
        start();
        assertFalse(updateInfo.exists());
        assertCurrentCoreKept();
    }
}
