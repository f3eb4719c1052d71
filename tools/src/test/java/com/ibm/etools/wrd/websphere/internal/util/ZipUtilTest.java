/*
 * Exercises ZipUtil on real files in a temporary folder, without a running workspace. Workspace
 * objects come from dynamic proxies built by ws. Each test makes its inputs with file, calls
 * ZipUtil, then reads the zip back with read and compares entry names and contents.
 */
package com.ibm.etools.wrd.websphere.internal.util;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.etools.wrd.websphere.ApplicationDelta;
import com.ibm.etools.wrd.websphere.ApplicationDeltaInfo;

public class ZipUtilTest {
    /**
     * JUnit gives each test a new folder and removes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A workspace object (IResource, IFile, IPath) for a file, answering only what ZipUtil calls. */
    static <T> T ws(Class<T> type, File f) {
        // The handler looks only at the method name. getType is always FILE. getLocation gives an
        // IPath proxy for the same file, whose toOSString is the file's path. Every other call,
        // such as refreshLocal, returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) -> {
            switch (m.getName()) {
                case "getType": return IResource.FILE;
                case "getLocation": return ws(IPath.class, f);
                case "toOSString": return f.getPath();
                default: return null; // refreshLocal
            }
        }));
    }

    /**
     * Creates any missing parent folders and overwrites an existing file, so a test can change a
     * file's content between calls.
     */
    File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    static Map<String, String> read(File zip) throws Exception {
        // A LinkedHashMap keeps the zip's entry order, so comparing toString also checks that
        // order.
        Map<String, String> m = new LinkedHashMap<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries()))
                m.put(e.getName(), new String(z.getInputStream(e).readAllBytes()));
        }
        return m;
    }

    static ApplicationDeltaInfo info(File f, String earPath) {
        return new ApplicationDeltaInfo(ws(IResource.class, f), earPath);
    }

    @Test
    public void partialZip() throws Exception {
        // New and modified files go in under their EAR paths, and the backslashes in the modified
        // path become slashes. Deletions are listed one per line with a trailing newline. Those
        // inside Web.war go to /Web.war/META-INF/ibm-partialapp-delete.props without the module
        // prefix; the others go to /META-INF/ibm-partialapp-delete.props.
        ApplicationDelta d = new ApplicationDelta();
        d.getNewFiles().add(info(file("a.jsp", "A"), "Web.war/WEB-INF/a.jsp"));
        d.getModifiedFiles().add(info(file("b.xml", "B"), "Web.war\\WEB-INF\\web.xml"));
        File gone = new File(tmp.getRoot(), "gone");
        d.getDeletedFiles().add(info(gone, "Web.war/WEB-INF/old.jsp"));
        d.getDeletedFiles().add(info(gone, "Web.war/x.html"));
        d.getDeletedFiles().add(info(gone, "lib.jar"));
        // This MANIFEST.MF deletion appears in neither delete list.
        d.getDeletedFiles().add(info(gone, "Web.war/META-INF/MANIFEST.MF"));
        String out = tmp.getRoot() + "/out";
        ZipUtil.createRemotePartialZip(d, out, "p.zip");
        Map<String, String> m = read(new File(out, "p.zip"));
        assertEquals("A", m.get("Web.war/WEB-INF/a.jsp"));
        assertEquals("B", m.get("Web.war/WEB-INF/web.xml"));
        assertEquals("WEB-INF/old.jsp\nx.html\n", m.get("/Web.war/META-INF/ibm-partialapp-delete.props"));
        assertEquals("lib.jar\n", m.get("/META-INF/ibm-partialapp-delete.props"));
        // Two content entries plus two delete lists; nothing else is added.
        assertEquals(4, m.size());
        // An empty delta written under the same name leaves the earlier p.zip as it was.
        ZipUtil.createRemotePartialZip(new ApplicationDelta(), out, "p.zip");
        assertEquals(m, read(new File(out, "p.zip")));
    }

    @Test
    public void addFile() throws Exception {
        // The zip's folders do not exist yet; addFiletoZip creates them along with the zip.
        File zip = new File(tmp.getRoot(), "new/dir/t.zip");
        String a = file("a.txt", "1").getPath();
        ZipUtil.addFiletoZip(a, "lib", zip.getPath());
        // Each entry name is the folder, a slash, and the file's own name.
        assertEquals(Map.of("lib/a.txt", "1"), read(zip));
        ZipUtil.addFiletoZip(file("b.txt", "2").getPath(), "lib", zip.getPath());
        // After the rewrite, adding a.txt again replaces lib/a.txt rather than adding a second
        // entry. The expected string below shows it keeps its first place.
        file("a.txt", "3");
        ZipUtil.addFiletoZip(a, "lib", zip.getPath());
        ZipUtil.addFiletoZip(ws(IFile.class, file("c.txt", "4")), "doc", ws(IFile.class, zip));
        assertEquals("{lib/a.txt=3, lib/b.txt=2, doc/c.txt=4}", read(zip).toString());
    }

    @Test
    public void removeFile() throws Exception {
        // All three entries are put in lib. Then a is removed by path and c through the IFile
        // overloads, leaving only lib/b.
        String zip = tmp.getRoot() + "/t.zip";
        for (String n : new String[] {"a", "b", "c"})
            ZipUtil.addFiletoZip(file(n, n).getPath(), "lib", zip);
        ZipUtil.removeFileFromZip(tmp.getRoot() + "/a", "lib", zip);
        ZipUtil.removeFileFromZip(ws(IFile.class, new File(tmp.getRoot(), "c")), "lib", ws(IFile.class, new File(zip)));
        assertEquals(Map.of("lib/b", "b"), read(new File(zip)));
    }

    @Test
    public void addFolder() throws Exception {
        file("src/a.txt", "a");
        file("src/sub/b.txt", "b");
        String src = tmp.getRoot() + "/src";
        // With recursion off, only top-level files are taken, so sub/b.txt is skipped. Entry names
        // are relative to src.
        ZipUtil.addFoldertoZip(src, tmp.getRoot() + "/flat.zip", false);
        assertEquals(Map.of("a.txt", "a"), read(new File(tmp.getRoot(), "flat.zip")));
        ZipUtil.addFoldertoZip(src, tmp.getRoot() + "/all.zip", true);
        assertEquals(Map.of("a.txt", "a", "sub/b.txt", "b"), read(new File(tmp.getRoot(), "all.zip")));
    }

    @Test
    public void createDeleteShift() throws Exception {
        // Both files start with the 3 bytes "old".
        File x = file("n/x.zip", "old"), y = file("n/y.zip", "old");
        // The String overload empties an existing zip, while the IPath overload on the next line
        // leaves y at 3 bytes.
        ZipUtil.createZip(x.getParent(), "x.zip");
        ZipUtil.createZip(ws(IPath.class, y.getParentFile()), "y.zip");
        // The IPath overload also creates the missing folders m/k.
        ZipUtil.createZip(ws(IPath.class, new File(tmp.getRoot(), "m/k")), "z.zip");
        assertEquals(0, x.length());
        assertEquals(3, y.length());
        assertTrue(new File(tmp.getRoot(), "m/k/z.zip").isFile());
        ZipUtil.deleteZip(x.getParent(), "x.zip");
        ZipUtil.deleteZip(ws(IFile.class, y));
        assertFalse(x.exists() || y.exists());
        // As both cases show, the empty text before a leading slash counts as a segment: "/a/b/c"
        // drops it and "a", giving "/b/c", while "a/b/c" drops "a" and "b", giving "/c".
        assertEquals("/b/c", ZipUtil.shiftPath("/a/b/c", 2));
        assertEquals("/c", ZipUtil.shiftPath("a/b/c", 2));
    }
}
