package engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import common.CommonUtil;

/** Test helper: assembles script files in the format BinaryTable reads. */
public final class Scripts {

	/** One script function: its constants, ints and code. */
	public static final class Fn {
		final String name;
		final List<String> constants = new ArrayList<String>();
		final List<Integer> ints = new ArrayList<Integer>();
		final List<Short> code = new ArrayList<Short>();

		public Fn(String name) {
			this.name = name;
		}

		public Fn op(int op, int operand) {
			code.add((short) (((operand + 1024) << 5) | op));
			return this;
		}

		public Fn op(int op) {
			return op(op, 0);
		}

		/** Jumps (15, 16, 17, 24, 25) take an absolute target. */
		public Fn jump(int op, int target) {
			code.add((short) ((target << 5) | op));
			return this;
		}

		public int pc() {
			return code.size();
		}

		public Fn str(String s) {
			if (!constants.contains(s)) {
				constants.add(s);
			}
			return op(4, constants.indexOf(s));
		}

		public Fn num(int n) {
			if (n >= -1024 && n < 1024) {
				return op(2, n);
			}
			ints.add(n);
			return op(3, ints.size() - 1);
		}

		/** Pushes a number, string, boolean or null. */
		public Fn push(Object value) {
			if (value instanceof Integer) {
				return num((Integer) value);
			} else if (value instanceof String) {
				return str((String) value);
			} else if (value instanceof Boolean) {
				return op(1, ((Boolean) value) ? 1 : 0);
			}
			return op(10);
		}

		/** Calls a function with the given arguments; its result stays on the stack. */
		public Fn call(String function, Object... args) {
			for (Object arg : args) {
				push(arg);
			}
			return invoke(function);
		}

		/** Calls a function with the arguments already on the stack. */
		public Fn invoke(String function) {
			num(0);
			str(function);
			code.remove(code.size() - 1);
			return op(13, constants.indexOf(function));
		}

		/** Calls a function and drops its result. */
		public Fn run(String function, Object... args) {
			return call(function, args).op(9);
		}

		/** Starts an assignment to a global: push the value next, then op(8, -2). */
		public Fn global(String global) {
			return str(global).num(1);
		}

		public Fn end() {
			return op(10).op(14);
		}
	}

	/** A name whose hash is the given one and whose last character is the argument count: made up. */
	public static String name(int hash, int args) {
		int target = (hash - ('0' + args)) * 0xBDEF7BDF;
		for (int i = 0;; i++) {
			String prefix = "madeUp" + i;
			int rest = target - prefix.hashCode() * 961;
			if (rest >= 0 && rest < 31 * 0xFFFF) {
				return prefix + (char) (rest / 31) + (char) (rest % 31) + (char) ('0' + args);
			}
		}
	}

	public static byte[] build(Fn... functions) {
		try {
			List<String> pool = new ArrayList<String>();
			for (Fn f : functions) {
				for (String s : f.constants) {
					if (!pool.contains(s)) {
						pool.add(s);
					}
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(functions.length);
			for (Fn f : functions) {
				out.writeShort(f.name.length());
				out.writeChars(f.name);
			}
			out.writeShort(pool.size());
			for (String s : pool) {
				out.writeShort(s.length());
				out.writeChars(s);
			}
			out.writeShort(functions.length);
			for (Fn f : functions) {
				out.writeShort(f.constants.size());
				for (String s : f.constants) {
					out.writeShort(pool.indexOf(s));
				}
			}
			out.writeShort(functions.length);
			for (Fn f : functions) {
				out.writeShort(f.ints.size());
				for (int n : f.ints) {
					out.writeInt(n);
				}
			}
			out.writeShort(functions.length);
			for (Fn f : functions) {
				out.writeShort(f.code.size());
				for (short w : f.code) {
					out.writeShort(w);
				}
			}
			byte[] payload = bytes.toByteArray();
			CommonUtil.xorBytes(payload, String.valueOf(payload.length).getBytes());
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			new DataOutputStream(file).writeInt(payload.length);
			file.write(payload);
			return file.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
