/*
 * Checks that Wi-Fi networks survive the whole backup path under Robolectric. WifiConfigParser
 * reads a wpa_supplicant.conf, and each parsed network is added to a Wi-Fi XML document as an
 * element. SystemUtils.writeEncodedXml stores that document and
 * BackupHistoryManager.readDocumentSafe reads it back. Each Network element is then turned into a
 * WifiConfiguration whose fields must match the file.
 */
package com.fenmeria.easebackup.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiConfiguration;

import com.fenmeria.easebackup.storage.BackupHistoryManager;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiConfigParserTest {

    /** The networks of a wpa_supplicant.conf, through the encoded backup file as Wi-Fi backup and restore write and read it. */
    @Test
    public void networksComeBackFromTheEncodedBackupFile() throws Exception {
        File dir = Files.createTempDirectory("wifi").toFile();
        File conf = new File(dir, "wpa_supplicant.conf");
        // Two header settings sit outside any network block. The blocks hold a non-ASCII SSID, a
        // psk with '=' inside its quotes, and a comment line. The assertions expect exactly the
        // two blocks as networks and the psk kept whole.
        Files.write(conf.toPath(), ("ctrl_interface=/data/misc/wifi/sockets\nupdate_config=1\n\n"
                + "network={\n\tssid=\"Café\"\n\tpsk=\"pass=word\"\n\tkey_mgmt=WPA-PSK\n\tpriority=2\n}\n\n"
                + "network={\n\tssid=\"Guest\"\n\t# open\n\tkey_mgmt=NONE\n\tscan_ssid=1\n}\n")
                .getBytes(StandardCharsets.UTF_8));

        Element root = DocumentHelper.createElement("Wi-Fi");
        for (WifiNetworkConfig network : WifiConfigParser.parse(conf)) {
            root.add(network.toElement());
        }
        File backup = new File(dir, "wifi.dat");
        SystemUtils.writeEncodedXml(DocumentHelper.createDocument(root), backup);
        // The XPath matches Network elements at any depth in document order, so index 0 is the
        // first block and index 1 the second.
        List<?> networks = BackupHistoryManager.readDocumentSafe(backup).selectNodes("//Network");

        assertEquals(2, networks.size());
        WifiConfiguration home = new WifiNetworkConfig((Element) networks.get(0)).toWifiConfiguration();
        assertEquals("\"Café\"", home.SSID);
        assertEquals("\"pass=word\"", home.preSharedKey);
        assertTrue(home.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(2, home.priority);
        // The home block has no scan_ssid line, so it must come back not hidden. The guest's
        // scan_ssid=1 is expected as hiddenSSID true, and its missing psk line as a null
        // preSharedKey.
        assertFalse(home.hiddenSSID);
        WifiConfiguration guest = new WifiNetworkConfig((Element) networks.get(1)).toWifiConfiguration();
        assertEquals("\"Guest\"", guest.SSID);
        assertNull(guest.preSharedKey);
        assertTrue(guest.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(guest.hiddenSSID);
    }
}
