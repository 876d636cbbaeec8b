/*
 * Exposes native helpers to a script interpreter by routing each named script call through
 * dispatch, which switches on the hash of the name and falls back to the application and then to
 * the parent dispatcher. The helpers cover screen and view control, HTTP-style downloads and
 * update archives, XML parsing into nested script arrays, pseudo-3D projection for sprites and
 * labels, a comparator-driven sort, and binary encoding of script values over a proxy connection.
 * Static state is shared by every instance: the downloader and the send and receive buffers are
 * created by one call and read by later ones, so the creating call must come first. The static
 * scratch values serve as argument arrays for every script callback. drawCustom handles engine
 * draw commands, including saving and restoring a copy of the world matrix.
 */
package game;

import adapter.AdaDownloader;
import adapter.AdaEGL11;
import adapter.AdaResource;

import common.ObjectList;

import engine.CommandDispatcher;
import engine.GameApp;
import engine.RenderQueue;
import engine.ScriptInterpreter;
import engine.Settings;
import engine.detail.DrawCommand;
import engine.detail.ScriptValue;

import extend.Button2;

import game.socket.PacketReader;
import game.socket.PacketWriter;
import game.socket.ProxyConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ScriptBridge extends CommandDispatcher {

	protected static AdaDownloader downloader;
	private static PacketWriter sendBuffer;
	private static PacketReader receiveBuffer;
	/**
	 * Gap sequence for sortList, largest first and ending in 1, so the final pass is a plain
	 * insertion sort that leaves the list fully ordered.
	 */
	private static final int[] shellGaps = { 1750, 701, 301, 132, 57, 23, 10, 4, 1 };
	/**
	 * Reusable argument slots passed to callFunction; sortList, drawSprites and drawLabels fill
	 * slots 0 and 1 before each callback.
	 */
	private static ScriptValue[] scratchValues = new ScriptValue[9];

	/**
	 * Copy of the engine world matrix, written by one drawCustom command and read back by another,
	 * so it survives between draw calls.
	 */
	private float[] worldMatrix = new float[16];

	static {
		// Fills every slot when the class loads, so callers can use copyFrom and setNumber on any
		// slot without null checks.
		for (int i = 0; i < scratchValues.length; i++) {
			scratchValues[i] = new ScriptValue();
		}
	}

	public ScriptBridge(GameApp app) {
		super(app);
	}

	/**
	 * Focal distance in pixels for a vertical field of view, computed as half the screen height
	 * over tan(fov/2); for example, ScreenH 480 and fov 90 give 240 / tan(45°) = 240.
	 */
	private float focalLength(float fieldOfView) {
		return Settings.getInt("ScreenH") / 2.0F / (float) Math.tan(Math.toRadians(fieldOfView / 2));
	}

	/**
	 * Turns Unix seconds into [year, month, day, hour, minute, second] in the default time zone,
	 * adding 1 to the month because Calendar months start at 0. The long cast before multiplying
	 * by 1000 keeps large second counts from overflowing int.
	 */
	private ObjectList toDateTime(int seconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date((long) seconds * 1000L));
		ObjectList list = new ObjectList();
		list.add(new ScriptValue(calendar.get(Calendar.YEAR)));
		list.add(new ScriptValue(calendar.get(Calendar.MONTH) + 1));
		list.add(new ScriptValue(calendar.get(Calendar.DAY_OF_MONTH)));
		list.add(new ScriptValue(calendar.get(Calendar.HOUR_OF_DAY)));
		list.add(new ScriptValue(calendar.get(Calendar.MINUTE)));
		list.add(new ScriptValue(calendar.get(Calendar.SECOND)));
		return list;
	}

	/**
	 * Returns element 1 of the root's [name, content] pair, rewrapped in a new array value, or
	 * null if parsing or that lookup throws. A root with no children has no element 1, so it also
	 * yields null.
	 */
	private ScriptValue parseXml(InputStream stream) {
		ScriptValue value;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// parser does not support these features
			}
			Document document = factory.newDocumentBuilder().parse(stream);
			NodeList nodeList = document.getChildNodes();
			value = (ScriptValue) xmlNodeToValue(nodeList.item(0)).getArray().get(1);
			value = new ScriptValue(value.getArray());
		} catch (Exception e) {
			System.err.println("Don't parse XML stream");
			value = null;
		}
		return value;
	}

	/**
	 * Builds [name] or [name, content]. If there is more than one child node, or the only child is
	 * an element, content is the list of converted child elements, and text nodes between them are
	 * dropped. A single text child becomes a string, or a list of strings when it contains '|'.
	 * Examples: "a|b|c" gives ["a","b","c"], "abc" gives "abc", and "a|" gives "a" because split
	 * drops trailing empty parts.
	 */
	private ScriptValue xmlNodeToValue(Node xmlNode) {
		ObjectList list = new ObjectList();
		list.add(new ScriptValue(xmlNode.getNodeName()));
		NodeList nodeList = xmlNode.getChildNodes();
		if (nodeList.getLength() > 1 || nodeList.item(0) instanceof Element) {
			ObjectList childList = new ObjectList();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node instanceof Element) {
					childList.add(xmlNodeToValue(node));
				}
			}
			list.add(new ScriptValue(childList));
		}
		else if (nodeList.getLength() == 1) {
			String str = nodeList.item(0).getNodeValue();
			String[] result = str.split("\\|");
			if (result.length > 1) {
				ObjectList childList = new ObjectList();
				for (int i = 0; i < result.length; i++) {
					str = result[i];
					childList.add(new ScriptValue(str));
				}
				list.add(new ScriptValue(childList));
			} else {
				list.add(new ScriptValue(result[0]));
			}

		}
		return new ScriptValue(list);
	}

	/**
	 * Rewrites the two referenced values in place: y = depth*py / (sin*(py*tan + focal)) and x =
	 * px*(depth - y*sin*tan) / focal, both truncated to int. At angle 0 the denominator is zero,
	 * so the float result is infinite or NaN before the int cast.
	 */
	private void projectPoint(int fieldOfView, int depth, int angle, ScriptValue pointX, ScriptValue pointY) {
		float focal = focalLength(fieldOfView);
		float px = pointX.getNumber();
		float py = pointY.getNumber();
		float sin = (float) Math.sin(Math.toRadians(angle));
		float tan = (float) Math.tan(Math.toRadians(angle));
		float y = depth * py / (py * sin * tan + focal * sin);
		pointX.setNumber((int) ((depth * px - px * y * sin * tan) / focal));
		pointY.setNumber((int) y);
	}

	/**
	 * In-place Shell sort driven by a script function. For each gap, element i goes into slot 1
	 * and the element gap places earlier goes into slot 0; while the function returns true, the
	 * earlier element moves up by gap. A true result therefore means slot 0 belongs after slot 1.
	 * Lists of size 0 or 1 skip every loop.
	 */
	private void sortList(ObjectList list, String compareFunction) {
		for (int g = 0; g < shellGaps.length; g++) {
			int gap = shellGaps[g];
			for (int i = gap; i < list.size(); i++) {
				ScriptValue item = (ScriptValue) list.get(i);
				scratchValues[1].copyFrom(item);
				int j = i - gap;
				while (j >= 0) {
					scratchValues[0].copyFrom((ScriptValue) list.get(j));
					ScriptValue result = callFunction(compareFunction, scratchValues);
					if (!result.isTrue()) {
						break;
					}
					list.set(j + gap, list.get(j));
					j = j - gap;
				}

				// Drops the held item into the hole left by shifting; when nothing shifted, j +
				// gap equals i and the item is written back to its own place.
				list.set(j + gap, item);
			}
		}
	}

	/**
	 * For each sprite, x = field0 + field3 + offsetX and y = field1. The factor focal/(distance -
	 * y*sin) sets both the offset from the screen centre (shifted down by offsetY) and the
	 * percentage scale. For example, focal 240, distance 480 and y 0 give factor 0.5 and 50%
	 * scale. Field 4's Button2 input result goes into slot 1 and the sprite into slot 0 before
	 * areaEvent_2 runs. The push and pop keep each sprite's transforms from reaching the next one.
	 */
	private void drawSprites(ScriptInterpreter interpreter, ScriptValue sprites, int fieldOfView, int angle,
			int distance, int offsetX, int offsetY) {
		float sin = (float) Math.sin(Math.toRadians(angle));
		float cos = (float) Math.cos(Math.toRadians(angle));
		int screenW = Settings.getInt("ScreenW");
		int screenH = Settings.getInt("ScreenH");
		int centerX = screenW / 2;
		int centerY = screenH / 2 + offsetY;
		float focal = focalLength(fieldOfView);
		ObjectList list = sprites.getArray();
		for (int i = 0; i < list.size(); i++) {
			ScriptValue sprite = (ScriptValue) list.get(i);
			ObjectList fields = sprite.getArray();
			int x = ((ScriptValue) fields.get(0)).getNumber() + ((ScriptValue) fields.get(3)).getNumber() + offsetX;
			int y = ((ScriptValue) fields.get(1)).getNumber();
			Button2 button = (Button2) ((ScriptValue) fields.get(4)).asObject();
			RenderQueue.queuePushMatrix();
			RenderQueue.queueTranslate(centerX, centerY, 0);
			float factor = focal / (distance - y * sin);
			RenderQueue.queueTranslate((int) (x * factor), (int) (y * cos * factor), 0);
			int percent = (int) (factor * 100.0F);
			RenderQueue.queueScale(percent, percent, 100);
			scratchValues[0].copyFrom(sprite);
			scratchValues[1].setNumber(button.handleInput(interpreter));
			button.register();
			callFunction("areaEvent_2", scratchValues);
			RenderQueue.queuePopMatrix();
		}
	}

	/**
	 * Moves each label to (field0, field1), tilts it by -angle about the x axis, and below 90
	 * degrees shrinks it with depth: percent = (100 - y/25) * scale / 100 in integer math. For
	 * example, y 500 and scale 100 give 80%. At 90 or more, no scale is queued.
	 */
	private void drawLabels(String drawFunction, ScriptValue labels, int angle, int scale) {
		ObjectList list = labels.getArray();
		for (int i = 0; i < list.size(); i++) {
			ScriptValue label = (ScriptValue) list.get(i);
			ObjectList fields = label.getArray();
			int x = ((ScriptValue) fields.get(0)).getNumber();
			int y = ((ScriptValue) fields.get(1)).getNumber();
			RenderQueue.queuePushMatrix();
			RenderQueue.queueTranslate(x, y, 0);
			RenderQueue.queueRotate(-angle, 1, 0, 0);
			if (angle < 90) {
				int percent = (100 - y / 25) * scale / 100;
				RenderQueue.queueScale(percent, percent, 100);
			}
			scratchValues[0].copyFrom(label);
			callFunction(drawFunction, scratchValues);
			RenderQueue.queuePopMatrix();
		}
	}

	/**
	 * Counts characters below 255 as 1 and all others as 2, then tests the inclusive range. For
	 * example, "ab" plus one CJK character counts 4, and character 255 itself counts 2.
	 */
	private boolean isByteLengthInRange(String str, int min, int max) {
		boolean result = false;
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < 255) {
				len++;
			} else {
				len += 2;
			}
		}
		if (len >= min && len <= max) {
			result = true;
		}
		return result;
	}

	/**
	 * Solves P0 + t(P1-P0) = P2 + u(P3-P2) by Cramer's rule, counting endpoints as hits when t and
	 * u are both in [0,1]. A zero determinant (parallel or collinear segments) always gives false.
	 * Example: (0,0)-(2,2) against (0,2)-(2,0) gives determinant 8 and t = u = 0.5, so the result
	 * is true.
	 */
	private boolean segmentsIntersect(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
		double denominator = (x1 - x0) * (y2 - y3) - (x2 - x3) * (y1 - y0);
		boolean result;
		if (denominator == 0.0F) {
			result = false;
		} else {
			double t = ((x2 - x0) * (y2 - y3) - (x2 - x3) * (y2 - y0)) / denominator;
			double u = ((x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0)) / denominator;
			result = (t >= 0.0F) && (t <= 1.0F) && (u >= 0.0F) && (u <= 1.0F);
		}
		return result;
	}

	/**
	 * On any exception the result is false, and target may keep the elements decoded before the
	 * failure.
	 */
	private boolean tryDecodeInto(ScriptValue target, PacketReader reader) {
		boolean result;
		try {
			decodeValue(target, reader);
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	// type codes: 0 null, 1 boolean, 2 int, 3 string, 5 array
	private boolean tryEncodeFrom(ScriptValue source, PacketWriter writer) {
		// Only arrays are encoded in full. A null source writes an empty array header (tag 5,
		// count 0), and any other type throws and returns false.
		boolean result;
		try {
			if (source.getType() == 5) {
				encodeValue(source, writer);
			} else {
				if (source.getType() != 0) {
					throw new RuntimeException();
				}
				writer.writeByte(5);
				writer.writeShort(0);
			}
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Unzips update.zip into the update folder. The finally block deletes the archive whether or
	 * not unzipping succeeds, so a failed update has to be saved again before a retry.
	 */
	private boolean applyUpdate(boolean overwrite) {
		try {
			AdaResource.unzipFile("update.zip", "update", overwrite);
			return true;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return false;
		} finally {
			AdaResource.deleteFile("update.zip");
		}
	}

	/**
	 * Reads what encodeValue writes. Tag 5 reads a signed short count and appends that many
	 * decoded values to target's existing array. Tags 1 to 3 set a scalar. Any other tag,
	 * including 0, sets null and reads nothing more, and a negative count adds no elements.
	 */
	private void decodeValue(ScriptValue target, PacketReader reader) throws IOException {
		switch (reader.readByte()) {
		case 5:
			ObjectList list = target.getArray();
			short size = reader.readShort();
			for (int i = 0; i < size; i++) {
				ScriptValue element = new ScriptValue();
				list.add(element);
				decodeValue(element, reader);
			}
			break;
		case 1:
			target.setBoolean(reader.readBoolean());
			break;
		case 2:
			target.setNumber(reader.readInt());
			break;
		case 3:
			target.setString(reader.readString());
			break;
		default:
			target.setNull();
		}
	}

	/**
	 * Writes a type tag, then its payload. Arrays write a short count and then recurse into each
	 * element. Types other than 1, 2, 3 and 5 write tag 0 with no payload.
	 */
	private static void encodeValue(ScriptValue source, PacketWriter writer) throws IOException {
		switch (source.getType()) {
		case 5:
			writer.writeByte(5);
			ObjectList list = source.getArray();
			writer.writeShort(list.size());
			for (int i = 0; i < list.size(); i++) {
				encodeValue((ScriptValue) list.get(i), writer);
			}
			break;
		case 1:
			writer.writeByte(1);
			writer.writeBoolean(source.isTrue());
			break;
		case 2:
			writer.writeByte(2);
			writer.writeInt(source.getNumber());
			break;
		case 3:
			writer.writeByte(3);
			writer.writeString(source.getString());
			break;
		default:
			writer.writeByte(0);
			break;
		}
	}

	/**
	 * Cases that return data fill the inherited value object and return it, and the other cases
	 * return null. Unmatched names are offered to the application's invokeFunction first, then to
	 * the parent dispatcher.
	 */
	@Override
	public ScriptValue dispatch(ScriptInterpreter interpreter, String name, ScriptValue[] args) {
		ScriptValue result;
		switch (name.hashCode()) {
		case 1977273988:
			((GameStage) host).releaseCapture();
			result = null;
			break;
		case 56092226:
			value.setBoolean(isByteLengthInRange(args[0].getString(), args[1].getNumber(), args[2].getNumber()));
			result = value;
			break;
		case 1218259635:
			((GameStage) host).requestScreenshot(false);
			result = null;
			break;
		case 1218259636:
			((GameStage) host).requestScreenshot(args[0].isTrue());
			result = null;
			break;
		// Before loading the named script, advances the frame, clears queued draw commands and
		// re-enables keys and pointer. The same reset comes before the pop and scene switches
		// below.
		case -693133939: {
			int[] sizes = runtime.getSizes();
			GameApp.incrementFrame();
			RenderQueue.resetQueue();
			host.setKeysEnabled(true);
			host.setPointerEnabled(true);
			host.getCurrentScreen().loadScript(args[0].getString(), sizes[0], sizes[1], sizes[2]);
			result = null;
			break;
		}
		case 553317626:
			GameApp.incrementFrame();
			RenderQueue.resetQueue();
			host.setKeysEnabled(true);
			host.setPointerEnabled(true);
			host.popScreen();
			result = null;
			break;
		case 2052562612:
			drawSprites(interpreter, args[0], args[1].getNumber(), args[2].getNumber(), args[3].getNumber(),
					args[4].getNumber(), args[5].getNumber());
			result = null;
			break;
		case 1509846180:
			projectPoint(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].deref(),
					args[4].deref());
			result = null;
			break;
		case -95169277:
			value.setNumber(args[0].getString().hashCode());
			result = value;
			break;
		case -894746414:
			value.setNumber((int) Math.sqrt(args[0].getNumber()));
			result = value;
			break;
		case -816175512:
			((GameStage) host).application.hideWebView();
			result = null;
			break;
		case -1193393981:
			// Creates the shared downloader that the size, content, download, save and parse cases
			// read without a null check, so this case must run first.
			downloader = new AdaDownloader(args[0].getString());
			result = null;
			break;
		case 378410111:
			value.setNumber(downloader.getReceiveSize());
			result = value;
			break;
		case 340840121:
			try {
				// Decodes the bytes with the platform default charset; any exception yields a null
				// string.
				value.setString(new String(downloader.getContent()));
			} catch (Exception e) {
				value.setString((String) null);
			}
			result = value;
			break;
		case 765387710:
			if (downloader != null) {
				downloader.close();
				downloader = null;
			}
			result = null;
			break;
		case 1233583026:
			value.copyFrom(parseXml(AdaResource.getResourceContent(args[0].getString())));
			result = value;
			break;
		case -185436285:
			// Builds the object through the parent's handling of the same name, then sets the
			// sound name only in slot 3 of the five.
			value.copyFrom(super.dispatch(interpreter, name, args));
			((Button2) value.asObject()).setSoundNames(new String[] { null, null, null, "0089.wav", null });
			result = value;
			break;
		case 1771043431:
			// Turns "/:" plus two digits into "$I" plus the digits, so "/:05" becomes "$I05"; the
			// backslash keeps "$" literal in the replacement.
			value.setString(args[0].getString().replaceAll("/:(\\d\\d)", "\\$I$1"));
			result = value;
			break;
		case 1941500487:
			((GameStage) host).application.showInputView(args[0].getString().replaceAll("\\$N|\\$n", "\n"),
					args[1].getString(), args[2].getNumber(), args[3].getNumber());
			result = null;
			break;
		case -1679791917:
			value.setNumber((int) focalLength(args[0].getNumber()));
			result = value;
			break;
		case -1491103286:
			((GameStage) host).notifier.enqueue(args[0].getString());
			result = null;
			break;
		case 950747534:
			value.setBoolean(segmentsIntersect(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(),
					args[3].getNumber(), args[4].getNumber(), args[5].getNumber(), args[6].getNumber(),
					args[7].getNumber()));
			result = value;
			break;
		case 2039140923:
			downloader.download(args[0].getNumber(), args[1].getNumber());
			result = null;
			break;
		case 1539951093:
			// Reports free space in whole MiB (1048576 bytes), truncated.
			value.setNumber((int) (AdaResource.getFreeSpace() / 1048576));
			result = value;
			break;
		case -1454060139:
			value.setNumber(downloader.getContentSize());
			result = value;
			break;
		case -1691162398:
			AdaResource.useUpdate(args[0].isTrue());
			result = null;
			break;
		case 1466945481:
			value.setBoolean(applyUpdate(args[0].isTrue()));
			result = value;
			break;
		case 1891483885:
			// Saves the downloaded bytes as update.zip for the apply case, which deletes the file
			// afterwards.
			AdaResource.setFileContent("update.zip", downloader.getContent(), false);
			value.setBoolean(true);
			result = value;
			break;
		case -1706595569:
			((GameStage) host).application.showWebView(args[0].getString(), args[1].getString());
			result = null;
			break;
		case -933553187: {
			String address = args[0].getString();
			int port = args[1].getNumber();
			int timeout = args[2].getNumber();
			int keepAlive = args[3].getNumber();
			((GameStage) host).proxy = new ProxyConnection(address, port, timeout, keepAlive);
			// Buffers are created here and set to null by the close case, so send and receive need
			// this connect call first.
			sendBuffer = new PacketWriter(16384);
			receiveBuffer = new PacketReader(32768);
			result = null;
			break;
		}
		case -1232834733: {
			// Reports true when there is no proxy. Otherwise it reports false if encoding fails or
			// if proxy.send returns false, and send is skipped when encoding fails.
			ProxyConnection proxy = ((GameStage) host).proxy;
			if (proxy != null) {
				sendBuffer.setMsgId(args[0].getNumber());
				sendBuffer.setMsgLength(args[1].getNumber());
				boolean success = tryEncodeFrom(args[2], sendBuffer);
				value.setBoolean(success);
				if (!success || !proxy.send(sendBuffer)) {
					value.setBoolean(false);
				}
			} else {
				value.setBoolean(true);
			}
			result = value;
			break;
		}
		case 1704062009:
			if (((GameStage) host).proxy != null)
				((GameStage) host).proxy.close();
			((GameStage) host).proxy = null;
			sendBuffer = null;
			receiveBuffer = null;
			result = null;
			break;
		case -1004558794:
			((GameStage) host).application.showVideoView(args[0].getString(), args[1].isTrue());
			result = null;
			break;
		case 1085105271:
			value.copyFrom(parseXml(new ByteArrayInputStream(downloader.getContent())));
			result = value;
			break;
		case -1180753587:
			sortList(args[0].getArray(), args[1].getString());
			result = null;
			break;
		case -1358282018:
			((GameStage) host).application.hideInputView();
			result = null;
			break;
		case -9374001:
			((GameStage) host).application.hideVideoView();
			result = null;
			break;
		case 1578018207:
			drawLabels(args[0].getString(), args[1], args[2].getNumber(), args[3].getNumber());
			result = null;
			break;
		case 822346293:
			value.setArray(toDateTime(args[0].getNumber()));
			result = value;
			break;
		case 1450650531: {
			ProxyConnection proxy = ((GameStage) host).proxy;
			// Returns null when there is no proxy or the received length is 0.
			if (proxy == null) {
				result = null;
				break;
			}
			proxy.receive(receiveBuffer);
			if (receiveBuffer.getMsgLength() == 0) {
				result = null;
				break;
			}
			// Drops message ids at or below the stored lastReceCode as repeats, and stores each
			// newer positive id. Ids of 0 or below skip both steps.
			if ((receiveBuffer.getMsgId() > 0) && (receiveBuffer.getMsgId() <= Settings.getInt("lastReceCode"))) {
				System.out.println("invalid message rece=" + receiveBuffer.getMsgId() + ",last="
						+ Settings.getInt("lastReceCode"));
				result = null;
				break;
			}
			if (receiveBuffer.getMsgId() >= 1) {
				Settings.setInt("lastReceCode", receiveBuffer.getMsgId());
			}
			if (receiveBuffer.getMsgLength() > 0) {
				ObjectList list = new ObjectList();
				// The list starts as [length, 2]; a tag-5 payload appends its elements after these
				// two entries, because decodeValue adds to the existing array.
				list.add(new ScriptValue(receiveBuffer.getMsgLength()));
				list.add(new ScriptValue(2));
				ScriptValue message = new ScriptValue(list);
				boolean success = tryDecodeInto(message, receiveBuffer);
				if (success) {
					value.copyFrom(message);
				} else {
					receiveBuffer.setMsgLength(-1);
				}
			}
			// A decode failure sets the length to -1, and any negative length returns an empty
			// string to the script.
			if (receiveBuffer.getMsgLength() < 0) {
				value.setString("");
			}
			result = value;
			break;
		}
		case 1688160214: {
			String datas = ((GameStage) host).application.getViewData();
			if (datas == null) {
				value.setNull();
			} else {
				value.setString(datas);
			}
			result = value;
			break;
		}
		case -1393179633: {
			String viewData = ((GameStage) host).application.getViewData();
			if (viewData == null) {
				value.setNull();
			} else {
				// Escapes for script text: each "$" becomes "#", then each newline becomes "$N",
				// matching the "$N" to newline expansion used when showing the input view.
				value.setString(viewData.replaceAll("\\$", "#").replaceAll("\n", "\\$N"));
			}
			result = value;
			break;
		}
		case -1921341406:
			host.clearScreens(false);
			result = null;
			break;
		case 849995957:
			// Stores the scene script name in settings before switching to the Scene screen.
			Settings.setString("sceneScript", args[0].getString());
			GameApp.incrementFrame();
			RenderQueue.resetQueue();
			host.setKeysEnabled(true);
			host.setPointerEnabled(true);
			host.setScreen("Scene", true);
			result = null;
			break;
		case -1142564935:
			AdaResource.deleteFile(args[0].getString());
			result = null;
			break;
		default:
			if (((GameStage) host).application.invokeFunction(name, args, value)) {
				result = value;
			} else {
				result = super.dispatch(interpreter, name, args);
			}
		}

		return result;
	}

	/**
	 * Handles custom draw commands by the hash of their target string, passing unknown ones to the
	 * parent. The save command must run before the restore command, or the restore applies an
	 * all-zero matrix.
	 */
	@Override
	public void drawCustom(AdaEGL11 egl, DrawCommand command) {

		switch (((String) command.target).hashCode()) {
		case -1714532231:
			// Uses half of arg1 as the perspective angle, then resets to identity and applies the
			// host's screen scale.
			egl.setPerspectiveAngle(command.arg1 / 2.0F);
			egl.loadIdentity();
			egl.scale(host.getScaleX(), host.getScaleY(), 1.0F);
			break;
		case -275134006:
			((GameStage) host).drawCapture(egl);
			break;
		case 614775479:
			// Copies all 16 floats, so later changes to the engine matrix leave the saved copy
			// unchanged.
			System.arraycopy(egl.getWorldMatrix(), 0, worldMatrix, 0, 16);
			break;
		case 400158403:
			egl.setWorldMatrix(worldMatrix);
			break;
		case 2139419452:
			// Sets element 14, the z translation slot in OpenGL's column-major layout, to -arg1,
			// then resets the model matrix.
			egl.getCameraMatrix()[14] = -command.arg1;
			egl.loadIdentity();
			break;
		default:
			super.drawCustom(egl, command);
		}
	}
}
