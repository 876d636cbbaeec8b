/*
 * Reads RenderQueue's private static layers array by reflection and flattens it, layer by layer
 * and in insertion order, into one list of DrawCommand; describe renders each command's opcode and
 * four arguments as text.
 */
package engine;

import common.ObjectList;
import engine.detail.DrawCommand;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test helper: the commands waiting in RenderQueue, layer by layer. */
public final class Queued {

	public static List<DrawCommand> commands() {
		try {
			Field field = RenderQueue.class.getDeclaredField("layers");
			field.setAccessible(true);
			List<DrawCommand> commands = new ArrayList<DrawCommand>();
			// get(null) works because layers is static.
			for (ObjectList layer : (ObjectList[]) field.get(null)) {
				for (int i = 0; i < layer.size(); i++) {
					commands.add((DrawCommand) layer.get(i));
				}
			}
			return commands;
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field surfaces as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public static String describe() {
		StringBuilder text = new StringBuilder();
		for (DrawCommand c : commands()) {
			text.append("\n  opcode ").append(c.opcode).append(" args ").append(c.arg1).append(',').append(c.arg2)
					.append(',').append(c.arg3).append(',').append(c.arg4);
		}
		return text.toString();
	}
}
