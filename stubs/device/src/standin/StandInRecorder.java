/*
 * Stand-in for the car video recorder and for the firmware update server, which cannot be had on
 * this machine. It serves a storage folder over FTP as the recorder does (setup/setup.ini and the
 * recordings under blackbox/), accepts TCP connections on the live-view port, and answers HTTP
 * requests for http://HOST/PATH (proxy form, or direct with a Host header) from the file
 * web/HOST/PATH, as the update server and the recorder's web setup page do.
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.USER;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class StandInRecorder
{
	private static final String HOST = "127.0.0.1";
	private final File storage;
	private final File web;
	private FtpServer ftp;
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private final List<Socket> clients = new ArrayList<Socket>();

	public StandInRecorder(File storage, File web)
	{
		this.storage = storage;
		this.web = web;
	}

	/** The recorder answers the empty user name the app sends by logging it in as anonymous. */
	static class EmptyUser extends AbstractCommand
	{
		private final USER user = new USER();

		public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException
		{
			String name = request.getArgument();
			user.execute(session, context, (name == null || name.trim().isEmpty()) ? new DefaultFtpRequest("USER anonymous") : request);
		}
	}

	public int startFtp(int port) throws FtpException
	{
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(HOST);
		listener.setPort(port);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress(HOST);
		data.setPassiveExternalAddress(HOST);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());

		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(storage.getAbsolutePath());
		List<Authority> rights = new ArrayList<Authority>();
		rights.add(new WritePermission());
		anonymous.setAuthorities(rights);
		users.save(anonymous);
		factory.setUserManager(users);

		ConnectionConfigFactory connections = new ConnectionConfigFactory();
		connections.setAnonymousLoginEnabled(true);
		connections.setMaxAnonymousLogins(100);
		connections.setMaxLogins(100);
		factory.setConnectionConfig(connections.createConnectionConfig());

		CommandFactoryFactory commands = new CommandFactoryFactory();
		commands.addCommand("USER", new EmptyUser());
		factory.setCommandFactory(commands.createCommandFactory());

		ftp = factory.createServer();
		ftp.start();
		return factory.getListener("default").getPort();
	}

	private synchronized ServerSocket listen(int port) throws IOException
	{
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
		servers.add(server);
		return server;
	}

	private synchronized boolean keep(Socket s)
	{
		if (servers.isEmpty()) return false;
		clients.add(s);
		return true;
	}

	private synchronized void drop(Socket s)
	{
		clients.remove(s);
		close(s);
	}

	private interface Client
	{
		void serve(Socket s) throws IOException;
	}

	private void accept(final ServerSocket server, final Client client)
	{
		Thread t = new Thread(() -> {
			while (!server.isClosed())
			{
				try
				{
					final Socket s = server.accept();
					if (!keep(s))
					{
						s.close();
						break;
					}
					Thread c = new Thread(() -> {
						try
						{
							client.serve(s);
						}
						catch (IOException e)
						{
							// the peer went away
						}
						finally
						{
							drop(s);
						}
					});
					c.setDaemon(true);
					c.start();
				}
				catch (IOException e)
				{
					// closed by stop()
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Live view: a connection stays open, its bytes read, until the app or stop() closes it. */
	public int startLive(int port) throws IOException
	{
		ServerSocket server = listen(port);
		accept(server, s -> {
			InputStream in = s.getInputStream();
			byte[] buf = new byte[4096];
			while (in.read(buf) >= 0);
		});
		return server.getLocalPort();
	}

	/**
	 * Update server and web setup page: GET http://HOST/PATH (proxy form), or GET /PATH with a
	 * Host: HOST header, is answered from web/HOST/PATH.
	 */
	public int startHttp(int port) throws IOException
	{
		ServerSocket server = listen(port);
		accept(server, s -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String line = in.readLine();
			if (line == null) return;
			String host = null;
			for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
				if (h.regionMatches(true, 0, "Host:", 0, 5)) host = h.substring(5).trim().replaceFirst(":\\d*$", "");
			String[] parts = line.split(" ");
			File file = null;
			if (parts.length > 1)
			{
				try
				{
					URI uri = URI.create(parts[1]).normalize();
					String name = uri.getHost() != null ? uri.getHost() : host;
					if (name != null) file = new File(web, name + uri.getPath());
				}
				catch (IllegalArgumentException e)
				{
					// not a URL: answered 404
				}
			}
			byte[] body = new byte[0];
			String status = "404 Not Found";
			if (file != null && file.isFile())
			{
				body = Files.readAllBytes(file.toPath());
				status = "200 OK";
			}
			OutputStream out = s.getOutputStream();
			// Every reply carries Connection: close and a fixed application/octet-stream type
			// whatever the file, so there is no keep-alive and no per-file type as a general web
			// server gives.
			String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			// HEAD gets the headers without the body, as HTTP requires, but any other method, POST
			// included, gets the file just as GET does.
			if (!parts[0].equals("HEAD")) out.write(body);
			out.flush();
		});
		return server.getLocalPort();
	}

	private static void close(Closeable c)
	{
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}

	public synchronized void stop()
	{
		if (ftp != null) ftp.stop();
		ftp = null;
		for (ServerSocket s : servers) close(s);
		for (Socket s : clients) close(s);
		servers.clear();
		clients.clear();
	}

	/**
	 * Serves stubs/device/storage and stubs/device/web (relative to the working directory) until
	 * killed. Ports: args [ftp [live [http]]], else the system properties device.port, live.port and
	 * http.port, else 2121, 9000 and 8080.
	 */
	public static void main(String[] args) throws Exception
	{
		int ftpPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("device.port", 2121);
		int livePort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("live.port", 9000);
		int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : Integer.getInteger("http.port", 8080);
		StandInRecorder recorder = new StandInRecorder(new File("stubs/device/storage"), new File("stubs/device/web"));
		System.out.println("FTP port " + recorder.startFtp(ftpPort));
		System.out.println("Live port " + recorder.startLive(livePort));
		System.out.println("HTTP port " + recorder.startHttp(httpPort));
		Thread.currentThread().join();
	}
}
