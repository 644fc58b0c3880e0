/*
 * Writes a version.properties file in a temporary folder and checks that Version reads the version
 * and replaces the <os> marker in urlupdate with a segment that depends on the system name.
 */
package org.lordaria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionTest {

    @Test
    void litLeFichierEtAdapteLAdresseAuSysteme(@TempDir Path dossier) throws Exception
    {
        Path fichier = dossier.resolve("version.properties");
        Files.writeString(fichier, "version=2.1\nurlupdate=http://maj/<os>/lordaria\n");
        Version version = new Version(fichier.toString());
        assertEquals("2.1", version.getVersion());
        // Linux and Mac OS X both give unix-user, a Windows name gives windows-firefox, and SunOS
        // gives sunos.
        assertEquals("http://maj/unix-user/lordaria", version.getUrlUpdate("Linux"));
        assertEquals("http://maj/unix-user/lordaria", version.getUrlUpdate("Mac OS X"));
        assertEquals("http://maj/windows-firefox/lordaria", version.getUrlUpdate("Windows XP"));
        assertEquals("http://maj/sunos/lordaria", version.getUrlUpdate("SunOS"));
    }
}
