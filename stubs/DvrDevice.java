/*
 * A plain stand-in for the DVR device that the app talks to, for this machine only: it is not the
 * device, only enough of it for the app to run against. It listens on 127.0.0.1 only:
 *   PORT+2  login (118 bytes, 0x14) and the control panel (22-byte 0x5B encode config, 18-byte 0x39 PTZ);
 *   PORT+5  video: reads the 16-byte request, then streams an H.264 file over and over.
 * It keeps the device's state (rate, arming, outputs 1..4) while it runs and prints each command.
 *
 *   java stubs/DvrDevice.java <port> <channels> <user> <password> <h264 file>
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class DvrDevice {
	static final int LOGIN = 0x14, ENCODECFG = 0x5B, PTZ = 0x39;
	/** The stream is paced at this many milliseconds a picture. */
	static final int FRAME_MS = 100;

	static int channels;
	static String user, password;
	static byte[] video;
	static int rate, arming;
	static final int[] outputs = new int[4];

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		channels = Integer.parseInt(args[1]);
		user = args[2];
		password = args[3];
		video = Files.readAllBytes(Paths.get(args[4]));
		InetAddress local = InetAddress.getByName("127.0.0.1");
		ServerSocket commands = new ServerSocket(port + 2, 50, local);
		ServerSocket stream = new ServerSocket(port + 5, 50, local);
		new Thread(() -> serve(stream, true)).start();
		System.out.println("DVR stand-in listening on 127.0.0.1:" + (port + 2) + " and :" + (port + 5)
				+ ", " + channels + " channels");
		serve(commands, false);
	}

	static void serve(ServerSocket server, boolean isVideo) {
		while (true) {
			try {
				Socket socket = server.accept();
				new Thread(() -> {
					try (socket) {
						if (isVideo) stream(socket); else commands(socket);
					} catch (IOException e) {
						// the app closed the connection
					}
					System.out.println((isVideo ? "video" : "command") + " connection closed");
				}).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	static String field(byte[] b, int at) {
		int end = at;
		while (end < at + 10 && b[end] != 0) end++;
		return new String(b, at, end - at, StandardCharsets.ISO_8859_1);
	}

	static void commands(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		int first;
		while ((first = in.read()) >= 0) {
			byte[] b = new byte[first == LOGIN ? 118 : first == ENCODECFG ? 22 : first == PTZ ? 18 : 1];
			b[0] = (byte) first;
			in.readFully(b, 1, b.length - 1);
			if (first == LOGIN) {
				boolean ok = user.equals(field(b, 8)) && password.equals(field(b, 18));
				byte[] reply = new byte[118];
				reply[0] = LOGIN;
				reply[6] = (byte) (ok ? channels : 0);
				out.write(reply);
				System.out.println("login of " + field(b, 8) + ": " + (ok ? "accepted, " + channels + " channels" : "refused"));
			} else if (first == ENCODECFG) {
				byte[] reply = encodeConfig(b);
				if (reply != null) out.write(reply);
			} else if (first == PTZ) {
				ptz(b);
			} else {
				System.out.println("unknown command 0x" + Integer.toHexString(first) + ", connection closed");
				return;
			}
		}
	}

	static synchronized byte[] encodeConfig(byte[] b) {
		switch (b[2]) {
		case 1:
			byte[] reply = new byte[22];
			reply[0] = ENCODECFG;
			reply[2] = 1;
			reply[4] = (byte) rate;
			reply[8] = (byte) arming;
			for (int i = 0; i < 4; i++) reply[10 + 2 * i] = (byte) outputs[i];
			System.out.println("encode config asked: rate " + rate + ", arming " + arming + ", outputs "
					+ outputs[0] + " " + outputs[1] + " " + outputs[2] + " " + outputs[3]);
			return reply;
		case 0:
			rate = b[4];
			System.out.println("rate set to " + rate);
			break;
		case 3:
			arming = b[8] == 0 ? 0 : 1;
			System.out.println("arming set to " + arming);
			break;
		case 2:
			int output = b[18];
			if (output < 1 || output > 4) {
				System.out.println("output " + output + " does not exist");
				break;
			}
			outputs[output - 1] = b[8 + 2 * output] == 0x0C ? 0 : 1;
			System.out.println("output " + output + " set to " + outputs[output - 1]);
			break;
		default:
			System.out.println("encode config " + b[2] + " ignored");
		}
		return null;
	}

	static void ptz(byte[] b) {
		if (b[14] != (byte) (b[9] + b[10] + b[11] + b[12] + b[13])) {
			System.out.println("PTZ command with a bad checksum ignored");
			return;
		}
		String[] moves = { null, "right", "left", "up", "down", "zoom tele", "zoom wide", "focus far" };
		List<String> said = new ArrayList<>();
		if ((b[10] & 1) != 0) said.add("focus near");
		for (int bit = 1; bit < 8; bit++) {
			if ((b[11] & (1 << bit)) != 0) said.add(moves[bit]);
		}
		System.out.println("PTZ channel " + b[2] + ": " + (said.isEmpty() ? "stop" : String.join(" ", said)));
	}

	static void stream(Socket socket) throws IOException {
		byte[] request = new byte[16];
		new DataInputStream(socket.getInputStream()).readFully(request);
		int channel = channels > 1 ? request[0] - 4 : request[0];
		System.out.println("video request for channel " + channel + " ("
				+ new String(request, 8, 7, StandardCharsets.ISO_8859_1) + ")");
		List<Integer> starts = new ArrayList<>();
		for (int i = 0; i + 2 < video.length; i++) {
			if (video[i] == 0 && video[i + 1] == 0 && video[i + 2] == 1) starts.add(i);
		}
		starts.add(video.length);
		OutputStream out = socket.getOutputStream();
		while (true) {
			int from = 0;
			for (int i = 0; i + 1 < starts.size(); i++) {
				int end = starts.get(i + 1);
				int type = video[starts.get(i) + 3] & 0x1f;
				// the leading zero of a four-byte start code goes with the unit it starts
				if (end < video.length && end > 0 && video[end - 1] == 0) end--;
				out.write(video, from, end - from);
				from = end;
				if (type == 1 || type == 5) {
					out.flush();
					try {
						Thread.sleep(FRAME_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}
}
