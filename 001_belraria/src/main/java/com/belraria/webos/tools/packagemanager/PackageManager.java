/*
 * Installs, removes and lists packages on a connected device by calling system services through a
 * ServiceManager and reading their JSON replies from a JSONInputStream. Install and remove follow
 * one pattern: send a subscribed request, check that the first reply succeeded and is subscribed,
 * keep its ticket, then read replies until one with that ticket carries a SUCCESS or FAILED_
 * status. Listing chooses between two service methods by the device OS version and builds
 * PackageInfo objects holding AppInfo and, on newer versions, ServiceInfo entries. JSON errors are
 * rethrown as IOException, so callers handle one exception type.
 */
package com.belraria.webos.tools.packagemanager;

import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.OSVersion;
import com.belraria.webos.tools.fileio.FileManager;
import com.belraria.webos.tools.fileio.JSONInputStream;
import com.belraria.webos.tools.servicemanager.ServiceManager;
import com.belraria.webos.util.DeviceUtil;
import com.belraria.webos.util.ServiceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageManager
{
	/**
	 * Upper bound on each chunk streamed to the device, since each read fills at most this many
	 * bytes; a 200000 byte ipk therefore needs at least four writes (3 × 65536 = 196608, plus
	 * 3392).
	 */
	private static final int COPY_BUFFER_SIZE = 65536;

	protected DeviceConnection connection;

	private final Logger logger = Logger.getLogger("com.belraria.webos.tools");

	public PackageManager(DeviceConnection connection)
	{
		this.connection = connection;
	}

	protected DeviceConnection getConnection()
	{
		return connection;
	}

	/**
	 * The file's own name becomes the ipk name on the device. The stream is closed even if
	 * installing fails, and a close error is dropped so it cannot replace the install result.
	 */
	public void installPackage(File ipkFile) throws IOException
	{
		FileInputStream input = new FileInputStream(ipkFile);
		try
		{
			installPackage(input, ipkFile.getName());
		}
		finally
		{
			try
			{
				input.close();
			}
			catch (IOException ioex)
			{
				// ignored
			}
		}
	}

	/**
	 * The caller keeps ownership of the stream: it is read to the end but not closed here.
	 */
	public void installPackage(InputStream input, String ipkName) throws IOException
	{
		doInstallPackage(input, ipkName);
	}

	public void removePackage(String packageId) throws IOException
	{
		doRemovePackage(packageId);
	}

	/**
	 * Copies the ipk into the developer folder, asks com.belraria.appinstaller to install it, then
	 * waits on the subscription for this request's outcome. The copied file is deleted afterwards
	 * in every case.
	 */
	private void doInstallPackage(InputStream input, String ipkName) throws IOException
	{
		String developerDir = DeviceUtil.getDeveloperFolder();
		// Drops one trailing slash so the join below gives "apps/a.ipk" rather than "apps//a.ipk";
		// the length check keeps charAt off an empty string, in which case the path becomes "/"
		// plus the ipk name.
		if (developerDir.length() > 0 && developerDir.charAt(developerDir.length()-1) == '/')
		{
			developerDir = developerDir.substring(0, developerDir.length()-1);
		}
		String deviceIpkPath = developerDir + "/" + ipkName;

		FileManager fileMgr = new FileManager(getConnection());
		JSONInputStream lsStream = null;

		try
		{
			// The folder is created before the ipk is written into it.
			fileMgr.mkdir(developerDir, true);

			// copy the local file to the device

			OutputStream output = null;
			byte[] buffer = new byte[COPY_BUFFER_SIZE];
			int count;
			try
			{
				// Copies until read returns -1, then flushes and closes in the inner finally, so
				// the whole file has been written before the installer is asked to use it.
				output = getConnection().writeFile(deviceIpkPath);
				count = 0;
				while ((count = input.read(buffer)) != -1)
				{
					output.write(buffer, 0, count);
				}
				output.flush();
			}
			finally
			{
				if (output != null)
				{
					try
					{
						output.close();
					}
					catch (IOException ioex)
					{
						// ignored
					}
				}
			}

			// install the package
			JSONObject params = new JSONObject();
			try
			{
				// Points the installer at the copied file and asks for a subscription, so progress
				// replies keep arriving on the same stream.
				params.put("target", deviceIpkPath);
				params.put("subscribe", true);
				params.put("uncompressedSize", 0);
			}
			catch (JSONException e)
			{
				throw new IOException("JSON error: " + e);
			}

			lsStream = new ServiceManager(getConnection()).lunaSend(new String[]{"-i"}, "com.belraria.appinstaller", "installNoVerify", params);

			JSONObject response = lsStream.readJSONObject();

			// The first reply must pass the shared success check and report subscribed as true;
			// otherwise no progress replies would follow, so an IOException is thrown.
			ServiceUtil.checkResponseSuccess(response);

			boolean subscribed = response.getBoolean("subscribed");
			if (!subscribed)
			{
				throw new IOException("subscribe failed");
			}

			// sit here until we see SUCCESS or an error
			String ticket = response.getString("ticket");
			// The ticket from the first reply identifies this request, and replies carrying any
			// other ticket are logged and skipped. A status starting with "FAILED_" is thrown as
			// an IOException and one starting with "SUCCESS" returns; other statuses are ignored.
			// If the stream ends first, the method returns without an error.
			while ((response = lsStream.readJSONObject()) != null)
			{
				// verify ticket
				String incomingTicket = response.getString("ticket");
				if (!incomingTicket.equals(ticket))
				{
					logger.warning("received unexpected ticket: "+incomingTicket);
					continue;
				}

				String status = response.getString("status");
				if (status.startsWith("FAILED_"))
				{
					throw new IOException("install failed with status: "+status);
				}

				if (status.startsWith("SUCCESS"))
				{
					return;
				}
			}
		}
		catch (JSONException e)
		{
			throw new IOException("JSON error: " + e);
		}
		finally
		{
			// Runs on success, failure and return alike: the stream is closed, then the copied ipk
			// is removed, and a removal error is dropped so it does not replace the install
			// outcome.
			if (lsStream != null)
			{
				lsStream.close();
			}

			try
			{
				fileMgr.rm(deviceIpkPath, true);
			}
			catch (IOException e)
			{
				// ignored
			}
		}
	}

	/**
	 * Uses the same subscribe-and-wait sequence as doInstallPackage against the installer's remove
	 * method, but with no file to copy or delete.
	 */
	private void doRemovePackage(String packageId) throws IOException
	{
		JSONInputStream lsStream = null;

		try
		{
			// remove the package
			JSONObject params = new JSONObject();
			try
			{
				params.put("packageName", packageId);
				params.put("subscribe", true);
			}
			catch (JSONException e)
			{
				throw new IOException("JSON error: " + e);
			}

			lsStream = new ServiceManager(getConnection()).lunaSend(new String[]{"-i"}, "com.belraria.appinstaller", "remove", params);

			JSONObject response = lsStream.readJSONObject();

			ServiceUtil.checkResponseSuccess(response);

			boolean subscribed = response.getBoolean("subscribed");
			if (!subscribed)
			{
				throw new IOException("subscribe failed");
			}

			// sit here until we see SUCCESS or an error
			String ticket = response.getString("ticket");
			while ((response = lsStream.readJSONObject()) != null)
			{
				// verify ticket
				String incomingTicket = response.getString("ticket");
				if (!incomingTicket.equals(ticket))
				{
					logger.warning("received unexpected ticket: "+incomingTicket);
					continue;
				}

				String status = response.getString("status");
				if (status.startsWith("FAILED_"))
				{
					throw new IOException("install failed with status: "+status);
				}

				if (status.startsWith("SUCCESS"))
				{
					return;
				}
			}
		}
		catch (JSONException e)
		{
			throw new IOException("JSON error: " + e);
		}
		finally
		{
			if (lsStream != null)
			{
				lsStream.close();
			}
		}
	}

	/**
	 * Versions that compare lower than OSVersion.VERSION150 use listApps, which yields one
	 * PackageInfo per app; later versions use listPackages, which returns packages along with
	 * their apps and services.
	 */
	public PackageInfo[] listInstalledPackages() throws IOException
	{
		OSVersion version = getConnection().getOSVersion();
		boolean preBlowFish = version.compareTo(OSVersion.VERSION150) < 0;
		logger.finest("preBlowFish: "+preBlowFish);
		if (preBlowFish)
		{
			return doListPackagesPreBlowfish();
		}
		else
		{
			return doListPackages();
		}
	}

	/**
	 * Reads a single reply, and a null reply is an IOException. Each app becomes its own
	 * PackageInfo, holding one AppInfo and taking the app's id and version, with a missing version
	 * or title left null.
	 */
	private PackageInfo[] doListPackagesPreBlowfish() throws IOException
	{
		JSONInputStream lsStream = new ServiceManager(getConnection())
			.lunaSend(new String[]{"-n", "1"},
				  "com.belraria.applicationManager", "listApps", new JSONObject());
		try
		{
			JSONObject response = lsStream.readJSONObject();

			if (response == null)
			{
				throw new IOException("no response");
			}

			List<PackageInfo> pkgsList = new ArrayList<PackageInfo>();

			JSONArray apps = response.getJSONArray("apps");
			for (int i=0; i < apps.length(); i++)
			{
				JSONObject obj = (JSONObject)apps.get(i);

				String id = obj.getString("id");
				String version = obj.optString("version", null);
				String title = obj.optString("title", null);

				PackageInfo pkgInfo = new PackageInfo(id, version);
				AppInfo appInfo = new AppInfo(id, version, title);
				pkgInfo.addApp(appInfo);

				pkgsList.add(pkgInfo);
			}

			return pkgsList.toArray(new PackageInfo[pkgsList.size()]);
		}
		catch (JSONException e)
		{
			throw new IOException("JSON error: " + e);
		}
		finally
		{
			lsStream.close();
		}
	}

	/**
	 * Every package entry needs an id and a version, and every listed app needs an id, version and
	 * title; otherwise the JSONException surfaces as an IOException. The apps and services arrays
	 * are optional, and service entries without an id are skipped.
	 */
	private PackageInfo[] doListPackages() throws IOException
	{
		JSONInputStream lsStream = new ServiceManager(getConnection())
			.lunaSend(new String[]{"-n", "1"},
				  "com.belraria.applicationManager", "listPackages", new JSONObject());
		try
		{
			JSONObject response = lsStream.readJSONObject();

			ServiceUtil.checkResponseSuccess(response);

			List<PackageInfo> pkgList = new ArrayList<PackageInfo>();

			JSONArray pkgsArray = response.getJSONArray("packages");
			for (int i=0; i < pkgsArray.length(); i++)
			{
				JSONObject obj = (JSONObject)pkgsArray.get(i);

				String id = obj.getString("id");
				String version = obj.getString("version");

				PackageInfo info = new PackageInfo(id, version);

				JSONArray appsArray = obj.optJSONArray("apps");
				if (appsArray != null)
				{
					for (int j=0; j < appsArray.length(); j++)
					{
						JSONObject app = appsArray.getJSONObject(j);
						String appId = app.getString("id");
						String appVersion = app.getString("version");
						String appTitle = app.getString("title");
						AppInfo appInfo = new AppInfo(appId, appVersion, appTitle);
						info.addApp(appInfo);
					}
				}

				JSONArray servicesArray = obj.optJSONArray("services");
				if (servicesArray != null)
				{
					for (int j=0; j < servicesArray.length(); j++)
					{
						JSONObject service = servicesArray.getJSONObject(j);
						String serviceId = service.optString("id", null);
						if (serviceId != null)
						{
							ServiceInfo svcInfo = new ServiceInfo(serviceId);
							info.addService(svcInfo);
						}
					}
				}

				pkgList.add(info);
			}

			return pkgList.toArray(new PackageInfo[pkgList.size()]);
		}
		catch (JSONException e)
		{
			throw new IOException("JSON error: " + e);
		}
		finally
		{
			lsStream.close();
		}
	}
}
