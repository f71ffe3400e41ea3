package com.fenmeria.easebackup.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the network={ ... } blocks of a wpa_supplicant configuration file.
 */
public class WifiConfigParser {

	/**
	 * One WifiNetworkConfig per network block, in file order; null when the file cannot be read.
	 * Comment lines and lines outside a block are skipped.
	 */
	public static List<WifiNetworkConfig> parse(File file) {
		List<WifiNetworkConfig> networks = new ArrayList<WifiNetworkConfig>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				WifiNetworkConfig current = null;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("network={")) {
						current = new WifiNetworkConfig();
					} else if (current != null && line.equals("}")) {
						networks.add(current);
						current = null;
					} else if (current != null && !line.startsWith("#")) {
						int eq = line.indexOf('=');
						if (eq > 0) {
							current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
						}
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return networks;
	}
}
