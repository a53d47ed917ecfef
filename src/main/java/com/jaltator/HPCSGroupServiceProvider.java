/*
 * Supplies Hadoop with each user's group names by fetching a plain-text listing from a URL read
 * from a properties file when the object is built. Every getGroups call refetches the listing,
 * rebuilds the shared user-to-groups map under the object's lock, and then looks the user up.
 * cacheGroupsRefresh runs the same rebuild, and cacheGroupsAdd does nothing.
 */
package com.jaltator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.security.GroupMappingServiceProvider;

public class HPCSGroupServiceProvider implements GroupMappingServiceProvider {

	private static final Log LOG = LogFactory.getLog(HPCSGroupServiceProvider.class);
	
	private String hpcsURL = null;
	
	static {
		LOG.info("HPCSGroupServiceProvider class loaded");
	}
	
	public HPCSGroupServiceProvider() throws IOException {
		Properties properties = new Properties();
	    FileInputStream is = null;

	    try {
	    	
	    	// The empty-path File resolves to the process's working directory, so the file is
	    	// found relative to wherever the JVM was started.
	    	String targetFile = new File("").getAbsolutePath() + "/../HPCSAgent/webapps/agenthpcs/conf/hpcs.properties";
	    	LOG.info("Properties file: " + targetFile);
	    	
	    	is = new FileInputStream(new File(targetFile));
	    	
	    	properties.load(is); // load the configuration
	    	// If the key is absent, hpcsURL stays null and every later fetch fails;
	    	// refreshHPCSGroups catches and logs that failure.
	    	hpcsURL = (String) properties.get("hpcsURL");
	    	LOG.info("HPCS URL: " + hpcsURL);
	    	
	    } finally {
	    	try {
	    		// If opening the file failed, is is null; the resulting exception here is caught
	    		// and logged, so the original IOException still reaches the caller.
	    		is.close();
	    	} catch(Exception e) {
	    		LOG.error(e.getMessage(), e);
	    	}
	    }
	}

	/**
	 * Maps each user name to its groups; only refreshHPCSGroups writes it, and both methods that
	 * touch it hold the same lock.
	 */
	private HashMap<String, List<String>> userGroups = new HashMap<String, List<String>>();
	
	@Override
	public List<String> getGroups(String user) throws IOException {
		return getHPCSGroups(user);
	}

	@Override
	public void cacheGroupsRefresh() throws IOException {
		refreshHPCSGroups();
		
	}

	@Override
	public void cacheGroupsAdd(List<String> groups) throws IOException {
		
	}

	private synchronized void refreshHPCSGroups() {
		// Query HPCS for user groups information
		String groups = null;
		
		try {
			
			groups = queryHPCSServerForGroups();
			if(groups != null) {
				
				// The map is cleared only after a fetch succeeds, so a failed fetch leaves the
				// previous contents in place.
				userGroups.clear();
				
				// Parse HPCS output: one "user:group1,group2,..." entry per line
				String[] lines = groups.split("\n");
				
				for(int i = 0; i < lines.length; i++) {
					// For example, "alice:hadoop,,dev" gives alice the list [hadoop, dev]. "bob:"
					// splits to one element, so bob gets an empty list. In "a:b:c", only b is
					// kept.
					String[] splits = lines[i].split(":");
					
					String userName = splits[0];
					
					if(splits.length >= 2) {
						String groupNames = splits[1];
						
						// Split the groups and add name to group
						String[] groupArray = groupNames.split(",");
						
						List<String> list = new LinkedList<String>();
						userGroups.put(userName, list);
						for(int j = 0; j < groupArray.length; j++) {
							if(!groupArray[j].equals("")) list.add(groupArray[j]);
						}
					}
					else {
						userGroups.put(userName, new LinkedList<String>());
					}
				}
			}
			
			LOG.info("User Groups: " + userGroups);
			
		} catch(Exception e) {
			LOG.error("Group Information could not be retrieved from HPCS server, HPCS URL: " + hpcsURL, e);
		}
	}
	
	/**
	 * The nested refreshHPCSGroups call re-enters the same monitor, which Java permits. An unknown
	 * user gets a new empty list.
	 */
	private synchronized List<String> getHPCSGroups(String user) throws IOException {
		
		// Refresh user groups
		refreshHPCSGroups();
		
		// Return user groups
		if(userGroups.get(user) != null)
			return userGroups.get(user);
		else return new LinkedList<String>();
		
	}
	
	public String queryHPCSServerForGroups() throws Exception {
		URL url = null;
		HttpURLConnection httpCon = null;
		OutputStreamWriter out = null;
		BufferedReader rd = null;
		String line = null;
		String response = "";

		try {
			url = new URL(hpcsURL);

			if (hpcsURL.contains("https:")) {
				httpCon = (HttpsURLConnection) url.openConnection();
			} else {
				httpCon = (HttpURLConnection) url.openConnection();
			}

			httpCon.setDoOutput(true);
			httpCon.setRequestMethod("GET");
			httpCon.connect();

			// Any status other than 200 throws an exception; refreshHPCSGroups logs it instead of
			// rebuilding.
			if (httpCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception(response);
			} else {
				// Read the response page
				rd = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
				while ((line = rd.readLine()) != null) {
					// Each line gets its newline back so refreshHPCSGroups can split the response
					// into one entry per line.
					response = response + line + "\n";
				}
			}

			return response;

		} finally {
			if (httpCon != null)
				httpCon.disconnect();
		
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (rd != null)
					rd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
