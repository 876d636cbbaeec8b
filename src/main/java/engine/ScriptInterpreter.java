/*
 * Runs compiled script functions as cooperative threads on a bytecode stack machine. Each context
 * has its own call frames, evaluation stack and register file, and execute decodes 16-bit
 * instructions until the code ends or the context is suspended. pumpAll first schedules the
 * contexts queued in pending, then steps each live, started and unpaused context once per cycle in
 * list order. Native calls made from scripts can spawn child threads through fork; a child whose
 * priority is below the current threshold runs at once through release. Functions come from script
 * tables cached in memoryCache and registered by load and loadLibrary. A call whose name has no
 * function goes to callNative and then to the host, while call runs a function synchronously on
 * the shared sentinel context.
 */
package engine;

import common.LinkedDeque;
import common.ObjectHashMap;
import common.ObjectList;
import engine.detail.BinaryTable;
import engine.detail.MemoryBuffer;
import engine.detail.NameIndex;
import engine.detail.ScriptValue;
import extend.Logger;
import java.util.Enumeration;

/**
 * A stack-based virtual machine for executing scripts.
 */
public final class ScriptInterpreter {
	/**
	 * Saved caller state that leaveFunction restores. stackTop is the caller's stack top minus the
	 * argument count, so the return value replaces the arguments.
	 */
	private final class CallFrame {
		public FunctionInfo function;
		public int pc;
		public int base;
		public int stackTop;

		/**
		 * Frames are preallocated in init and overwritten in place, so a call does not allocate.
		 */
		public void set(FunctionInfo function, int pc, int base, int stackTop) {
			this.function = function;
			this.pc = pc;
			this.base = base;
			this.stackTop = stackTop;
		}
	}

	/**
	 * One compiled function: the script that owns it, its string and int constant pools, and its
	 * bytecode. loaded is true for functions registered by load and false for functions first
	 * added by loadLibrary; loadLibrary replaces loaded entries only when forced.
	 */
	private final class FunctionInfo {
		public String scriptName, funcName;
		public String[] constants;
		public int[] ints;
		public short[] code;
		public boolean loaded;

		public FunctionInfo(String scriptName, String funcName, String[] constants, int[] ints, short[] code,
				boolean loaded) {
			this.scriptName = scriptName;
			this.funcName = funcName;
			this.constants = constants;
			this.ints = ints;
			this.code = code;
			this.loaded = loaded;
		}
	}

	/** Priority for the next spawned thread (0 = inherit from the spawning context). */
	private static int nextPriority;

	/** Stack sizing for the next child context that gets created. */
	private static int initFrames, initStack, initRegisters;

	/** The context most recently stepped by {@link #pumpAll}. */
	private static ScriptInterpreter current;

	/** Heap consumed during the last pump. */
	private static int lastMemoryDelta;

	/**
	 * Instructions executed since pumpAll last reset it, including those run through release and
	 * call.
	 */
	private static int stepCount;

	/** Priority of the context being pumped; spawns below it run at once. */
	private static int priorityThreshold;

	/** Cached script tables, shared across all contexts. */
	private static MemoryBuffer memoryCache = new MemoryBuffer(1024 * 1024, 2048 * 1024);

	/** Script-visible globals shared between contexts. */
	public static ObjectHashMap globals;

	/** Name indexes that map string keys to element indexes. */
	private static ObjectList symbols;

	/** Scheduled contexts, ordered by priority. */
	private static ObjectList allContexts;

	/** Threads spawned since the last pump; scheduled at the start of the next one. */
	private static ObjectList pending;

	/** Context used by {@link #call}; also marks frame boundaries on run queues. */
	private static ScriptInterpreter sentinel;

	/** Receives the result of {@link #call}. */
	private static ScriptValue returnValue;

	private static ScriptValue spareValue;

	/** Argument scratch space used by the sentinel itself. */
	private static ScriptValue[] sentinelArgs;

	/** Argument scratch space used by every other context. */
	private static ScriptValue[] args;

	/**
	 * Shared by fork and describe; fork clears it after use and describe clears it before use.
	 */
	private static StringBuffer buffer;

	/** Spawned threads held back until their pending parent has stepped. */
	private static LinkedDeque deferred;

	/**
	 * constants, intConstants and code below cache this function's fields; prepare, enterFunction
	 * and leaveFunction refresh all of them together.
	 */
	private FunctionInfo function;

	private int priority;

	/** Only the first {@link #frameCount} entries are live. */
	private CallFrame[] frames;

	private int frameCount;

	/**
	 * Shared by every frame: register n of the running frame is registers[registerBase + n].
	 */
	private ScriptValue[] registers;

	private int registerBase;

	/** Evaluation stack shared by every frame of this context. */
	private ScriptValue[] stack;

	/**
	 * Index of the next free stack slot.
	 */
	private int stackTop;

	/**
	 * Holds each value callNative returns and serves as a key in resolveChain, so callers copy out
	 * of it at once.
	 */
	private ScriptValue scratch = new ScriptValue();

	private String[] constants;

	private int[] intConstants;

	private short[] code;

	private int pc;

	/**
	 * pumpAll steps a context only while finished is true, which startScript sets. dispose clears
	 * alive, and pumpAll then drops the context. pause and resume toggle paused.
	 */
	private boolean finished, alive, paused;

	/** Pump cycles to skip before executing again. */
	private int suspendCount;

	/** Approximate heap cost of this context, returned on dispose. */
	private int memoryEstimate;

	/**
	 * Receives every native call that callNative does not handle itself.
	 */
	private CommandDispatcher host;

	/**
	 * Stack of names: startScript pushes the script and function names, each entered call pushes
	 * its callee, and a return pops it.
	 */
	private ObjectList log = new ObjectList();

	/**
	 * Threads tied to the running frames, with the sentinel marking each frame's boundary. Return
	 * pops down to the nearest sentinel and disposes every thread above it.
	 */
	private ObjectList runQueue = new ObjectList();

	/**
	 * Child contexts hold the same map objects as their parent, so functions loaded or scope
	 * variables set in one context are seen by every context in the tree.
	 */
	private ObjectHashMap functions, scope;

	/** Child threads spawned by this context. */
	private ObjectList fields;

	/** Contexts queued for exclusive running; shared with child contexts. */
	private ObjectList runnable;

	/**
	 * Null for root contexts; root and dispose follow it.
	 */
	private ScriptInterpreter parent;

	private String scriptName;

	static {
		// Lets MemoryBudget reclaim cached script tables under memory pressure.
		MemoryBudget.addReclaimable(memoryCache);
		globals = new ObjectHashMap(128);
		symbols = new ObjectList();
		allContexts = new ObjectList();
		pending = new ObjectList();
		// The sentinel has no host and borrows the caller's host, functions and scope only for the
		// length of call.
		sentinel = new ScriptInterpreter(null, 16, 32, 128);
		returnValue = new ScriptValue();
		spareValue = new ScriptValue();
		// Nine slots, because argCount reads a single digit.
		sentinelArgs = new ScriptValue[9];
		args = new ScriptValue[9];

		for (int i = 0; i < args.length; i++) {
			sentinelArgs[i] = new ScriptValue();
			args[i] = new ScriptValue();
		}
		buffer = new StringBuffer();
		deferred = new LinkedDeque();
		// Starts at 50, the priority create gives to scheduled contexts.
		priorityThreshold = 50;
	}

	/** Creates a child context sharing the parent's functions and scope. */
	private ScriptInterpreter(ScriptInterpreter parent) {
		this.functions = parent.functions;
		this.scope = parent.scope;
		this.fields = new ObjectList();
		this.runnable = parent.runnable;

		// The sizes set by a sizing native apply only to the next child, since they are reset to
		// zero once used.
		if (initFrames >= 1 && initStack >= 1 && initRegisters >= 1) {
			this.init(parent.host, initFrames, initStack, initRegisters);
			initFrames = 0;
			initStack = 0;
			initRegisters = 0;
		} else {
			this.init(parent.host, 16, 32, 64);
		}
		this.parent = parent;
		this.scriptName = parent.scriptName;
	}

	/** Creates a root context bound to a host. */
	private ScriptInterpreter(CommandDispatcher host, int frames, int stack, int registers) {
		this.functions = new ObjectHashMap(256);
		this.scope = new ObjectHashMap(128);
		this.fields = new ObjectList();
		this.runnable = new ObjectList();
		this.init(host, frames, stack, registers);
	}

	/**
	 * Starts a child thread running the function named by args[0], passing it the remaining
	 * arguments, and then schedules it by priority.
	 */
	private ScriptInterpreter fork(ScriptInterpreter parent, String name, ScriptValue[] args, boolean immediate) {

		int mode;
		// The sentinel only borrows its state during call, so it may not spawn threads.
		if (this == ScriptInterpreter.sentinel) {
			throw new RuntimeException("Don't start thread");
		}
		if (immediate) {
			mode = 1;
		} else {
			mode = 0;
		}
		ScriptInterpreter thread;
		if (mode == 1) {
			// An immediate spawn makes the root the child's parent, so disposing the spawner does
			// not dispose the child.
			thread = this.root();
		} else {
			thread = parent;
		}
		ScriptInterpreter instance = new ScriptInterpreter(thread);
		// The spawned function's name is built from args[0] and the argument count. For example, a
		// native name ending in 3 with args[0] "Tick" gives count 2 and the name "Tick_2", and
		// args[1..2] shift down to args[0..1].
		int count = argCount(name) - 1;
		ScriptInterpreter.buffer.append(args[0].getString()).append('_').append(count);
		name = ScriptInterpreter.buffer.toString();
		ScriptInterpreter.buffer.setLength(0);

		for (int i = 0; i < count; i++) {
			args[i].copyFrom(args[i + 1]);
		}
		thread.fields.add(instance);
		instance.startScript(name, args);

		// nextPriority set by a sizing native applies to one spawn only; otherwise the child
		// inherits the spawner's priority.
		if (ScriptInterpreter.nextPriority <= 0) {
			instance.priority = priority;
		} else {
			instance.priority = ScriptInterpreter.nextPriority;
			ScriptInterpreter.nextPriority = 0;
		}

		// A child below the threshold runs at once. A child at or above it is inserted into
		// allContexts and first runs when pumpAll reaches it.
		if (instance.priority < ScriptInterpreter.priorityThreshold) {

			if (ScriptInterpreter.pending.indexOf(parent) < 0) {
				ScriptInterpreter.pending.add(instance);

				// Anything added to deferred past this size was held back while the child ran, and
				// the loop below runs it now in order.
				int slot = ScriptInterpreter.deferred.size();
				this.release(instance);

				// threads deferred while the new one ran are started now
				while (ScriptInterpreter.deferred.size() > slot) {
					ScriptInterpreter queued = (ScriptInterpreter) ScriptInterpreter.deferred.removeAt(slot);
					ScriptInterpreter.pending.add(queued);
					this.release(queued);
				}
			} else {
				// The parent is still waiting in pending. A child of lower priority than the
				// parent runs now, and any other child waits in deferred.
				if (instance.priority < parent.priority) {
					ScriptInterpreter.pending.add(instance);
					this.release(instance);
				} else {
					ScriptInterpreter.deferred.addLast(instance);
				}
			}
		} else {
			insertByPriority(instance);
		}
		return instance;
	}

	/**
	 * A detached context is never added to allContexts, so pumpAll never steps it and load does
	 * not start its Main_0. It can still run functions through call.
	 */
	public static ScriptInterpreter create(CommandDispatcher host, int frames, int stack, int registers,
			boolean detached) {
		ScriptInterpreter interpreter = new ScriptInterpreter(host, frames, stack, registers);
		if (!detached) {
			allContexts.add(interpreter);
			interpreter.priority = 50;
		}
		return interpreter;
	}

	/**
	 * Evaluates an indexed operand, returning the value it names. Negative
	 * operands name scope (-1) or global variables.
	 */
	private ScriptValue resolveValue(int operand) {
		// The stack holds the key values with the key count on top, and all count+1 entries are
		// popped. The popped slots are still read by resolveChain, which works because nothing is
		// pushed in between.
		int keys = stack[stackTop - 1].getNumber();
		stackTop -= keys + 1;
		int base = stackTop;
		ScriptValue val;
		// For operand -1 or any other negative, the first key is the variable's name and is used
		// up. For example, keys "a", 2 with count 2 resolve globals["a"] and then element 2.
		if (operand < 0) {
			ObjectHashMap slots;
			if (operand == -1) {
				slots = scope;
			} else {
				slots = globals;
			}

			val = ScriptInterpreter.getOrCreate(slots, stack[base].getString()).deref();
			if (keys == 1) {
				return val;
			}
			base++;
			keys--;
		} else {
			val = registers[registerBase + operand].deref();
		}
		val = resolveChain(val, base, keys);
		return val;
	}

	private static ScriptValue lookup(ObjectHashMap table, String key) {
		return (ScriptValue) table.get(key);
	}

	/**
	 * Walks down an array of elements. Missing elements are created; string
	 * keys are mapped to an element index through the value's name index.
	 */
	private ScriptValue resolveChain(ScriptValue current, int base, int count) {
		// Each key steps one level deeper into the value. A missing element is created and then
		// resolved again. A key of type 3 is first converted to an index through the NameIndex at
		// symbols position val.getNumber().
		int index = 0;
		ScriptValue val = current;

		while (index < count) {
			ScriptValue key = stack[base + index];
			ScriptValue next = val.resolve(key, symbols);

			if (next == null) {
				if (key.getType() != 3) {
					val.setElement(key, null);
				} else {
					scratch.setNumber(
							((NameIndex) ScriptInterpreter.symbols.get(val.getNumber())).indexOf(key.getString()));
					val.setElement(scratch, null);
				}
				next = val.resolve(key, symbols);
			}
			val = next;
			index++;
		}
		return val.deref();
	}

	private String popFunctionName(String name, int count) {
		String result;

		// The callee's name is passed as the first argument only for call names whose hash falls
		// in this range.
		int hash = name.hashCode();

		if (((hash >= -1442983381) && (hash <= -1442983373))) {

			// For example, with count 3 and the stack ending "F_2", x, y, the arity check passes
			// because 2 == 3-1, and x and y shift down over the name.
			result = stack[stackTop - count].getString();

			if (argCount(result) != (count - 1)) {
				throw new RuntimeException("Don't call function " + result);
			}

			while (count > 0) {
				stack[stackTop - count].copyFrom(stack[stackTop - count + 1]);
				count--;
			}

			stackTop--;

		} else {
			result = null;
		}
		return result;
	}

	/** Discards all cached script tables. */
	public static void clearCache() {
		memoryCache.clear();
	}

	/**
	 * returnBase is the call instruction's register offset, so the callee's registers start
	 * returnBase slots above the caller's.
	 */
	private void enterFunction(int returnBase, FunctionInfo next, int nargs) {
		try {
			// If the frame array is full, this store throws before frameCount grows, so the
			// context state stays unchanged.
			this.frames[this.frameCount].set(this.function, this.pc, this.registerBase, this.stackTop - nargs);
			this.frameCount++;
		} catch (IndexOutOfBoundsException overflow) {
			throw new EngineException(3, "Function stack overflow");
		}

		this.function = next;
		this.registerBase += returnBase;

		this.constants = this.function.constants;
		this.intConstants = this.function.ints;
		this.code = this.function.code;
		this.pc = 0;
	}

	private void pushArgs(int count, ScriptValue[] args) {
		// args may be null only when count is 0, as with load's start of Main_0.
		for (int i = 0; i < count; i++) {
			stack[stackTop++].copyFrom(args[i]);
		}
	}

	/**
	 * An existing slot is updated in place through copyFrom, so a value referencing it sees the
	 * change.
	 */
	private static void setBinding(ObjectHashMap table, String name, ScriptValue value) {
		ScriptValue slot = (ScriptValue) table.get(name);
		if (slot == null) {
			table.put(name, new ScriptValue(value));
		} else {
			slot.copyFrom(value);
		}
	}

	private void release(ScriptInterpreter context) {
		// The result of execute is ignored here. A child that has already ended gets disposed when
		// pumpAll next steps it from pending.
		context.execute();
		if (context.suspendCount > 0) {
			context.suspendCount--;
		}
	}

	/** Attaches the named index to a value so its string keys resolve through it. */
	public static void bindSymbol(ScriptValue reference, String name) {
		// Stores the named index's position in symbols, or -1 when no index has that name.
		reference.setArrayLength(symbols.indexOf(name));
	}

	private void init(CommandDispatcher host, int frames, int stack, int registers) {
		this.host = host;
		this.alive = true;
		// All sizes are raised to the floors of 16 frames, 32 stack slots and 64 registers, and
		// every slot is preallocated.
		this.frames = new CallFrame[Math.max(frames, 16)];
		for (int i = 0; i < this.frames.length; i++) {
			this.frames[i] = new CallFrame();
		}
		this.registers = new ScriptValue[Math.max(registers, 64)];
		for (int i = 0; i < this.registers.length; i++) {
			this.registers[i] = new ScriptValue();
		}
		this.stack = new ScriptValue[Math.max(stack, 32)];
		for (int i = 0; i < this.stack.length; i++) {
			this.stack[i] = new ScriptValue();
		}

		// The estimate is charged here and returned by dispose. For example, 16 frames and 64
		// registers give 16*34 + 96*28 + 160 = 3392.
		this.memoryEstimate = this.frames.length * 34 + (this.registers.length + 32) * 28 + 160;
		MemoryBudget.allocateMemory(this.memoryEstimate);
	}

	public static void setGlobal(String name, ScriptValue value) {
		setBinding(globals, name, value);
	}

	private FunctionInfo resolveFunction(String name, int nargs) {
		FunctionInfo script = (FunctionInfo) functions.get(name);
		// When no script function has this name, the call is native. The arguments are popped into
		// scratch space and the result is pushed where they began, as a script return does. The
		// null return tells the caller that no frame was entered.
		if (script == null) {
			ScriptValue[] args;
			if (this == sentinel) {
				args = sentinelArgs;
			} else {
				args = ScriptInterpreter.args;
			}
			stackTop -= nargs;
			for (int i = 0; i < nargs; i++) {
				args[i].copyFrom(stack[stackTop + i]);
			}
			ScriptValue result = callNative(name, args);
			stack[stackTop].copyFrom(result);
			stackTop++;
			return null;
		}
		return script;
	}

	/**
	 * Reads and stores alike create a missing variable as a new empty value.
	 */
	private static ScriptValue getOrCreate(ObjectHashMap table, String key) {
		ScriptValue value = (ScriptValue) table.get(key);
		if (value == null) {
			value = new ScriptValue();
			table.put(key, value);
		}
		return value;
	}

	private void storeResult(int operand) {
		// The stack holds the keys, then the key count, with the value on top; keys+2 entries are
		// popped.
		ScriptValue src = stack[stackTop - 1];
		int keys = stack[stackTop - 2].getNumber();
		stackTop -= keys + 2;
		int base = stackTop;

		ScriptValue dst;
		if (operand < 0) {

			ObjectHashMap slots;
			if (operand == -1) {
				slots = scope;
			} else {
				slots = globals;
			}

			dst = getOrCreate(slots, stack[base].getString()).deref();

			if (keys != 1) {
				base++;
				keys--;
			} else {
				dst.copyFrom(src);
				return;
			}
		} else {
			dst = registers[registerBase + operand].deref();
		}

		resolveChain(dst, base, keys).copyFrom(src);
	}

	/**
	 * Walks back from the end and inserts after the last entry whose priority is at most the new
	 * one, so equal priorities keep arrival order. For example, priorities 10, 50, 50, 80 with a
	 * new 50 give slot 3, before 80.
	 */
	private static void insertByPriority(ScriptInterpreter context) {
		int slot = ScriptInterpreter.allContexts.size();

		while (slot > 0) {
			ScriptInterpreter other = (ScriptInterpreter) ScriptInterpreter.allContexts.get(slot - 1);

			if (context.priority >= other.priority) {
				break;
			}
			slot--;
		}

		ScriptInterpreter.allContexts.insert(slot, context);
	}

	/** Sets up a thread to run the named function. */
	private void startScript(String name, ScriptValue[] args) {
		// Does nothing once the thread has moved past its first instruction. Otherwise it pushes
		// the bottom runQueue boundary and sets finished so pumpAll starts stepping the thread.
		if (this.pc == 0) {
			this.prepare(name);
			this.pushArgs(this.argCount(name), args);
			this.log.push("Script " + this.scriptName);
			this.log.push(name);
			this.runQueue.push(ScriptInterpreter.sentinel);
			this.finished = true;
		}
	}

	private ScriptValue callNative(String name, ScriptValue[] args) {
		int i;
		// Names are matched by String.hashCode, and any name not matched here goes to the host
		// dispatcher.
		switch (name.hashCode()) {

		case -240364744: {
			// Adds this context to the shared exclusive queue unless it is already there.
			if (this == runnable.peek() || runnable.indexOf(this) >= 0) {
				return null;
			}
			runnable.push(this);
			return null;
		}

		case -791767488:
		case -791767487:
		case -791767486:
		case -791767485:
		case -791767484:
		case -791767483:
		case -791767482:
		case -791767481:
		case -791767480: {
			// The child is pushed on this frame's runQueue, so it is disposed when the current
			// function returns.
			ScriptInterpreter queued = this.fork(this, name, args, false);
			runQueue.push(queued);
			scratch.setObject(queued);
			return scratch;
		}

		case -1161610552:
		case -1161610551:
		case -1161610550:
		case -1161610549:
		case -1161610548:
		case -1161610547:
		case -1161610546:
		case -1161610545:
		case -1161610544: {
			// This child is not tied to the frame and lives until it ends or is disposed.
			scratch.setObject(this.fork(this, name, args, false));
			return scratch;
		}

		case -448178345: {
			scratch.copyFrom(args[0].deref().getElement(args[1]));
			return scratch;
		}

		case -771474776: {
			// Acts on every other scheduled context that shares this host; detached and pending
			// contexts are not reached.
			for (i = 0; i < allContexts.size(); i++) {
				ScriptInterpreter member = (ScriptInterpreter) allContexts.get(i);
				if ((member.host == this.host) && (member != this)) {
					member.resume();
				}
			}
			return null;
		}

		case -771474775: {
			((ScriptInterpreter) args[0].asObject()).resume();
			return null;
		}

		case 464674174: {
			if (args[0].asObject() instanceof ScriptInterpreter) {
				((ScriptInterpreter) args[0].asObject()).dispose();
			}
			return null;
		}

		case 73596374: {
			Logger.log(args[0].toString());
			return null;
		}

		case 2004637079: {
			unload(args[0].getString());
			return null;
		}

		case 168237322: {
			// These floors match init, and the sizes are used by the next child the constructor
			// creates.
			ScriptInterpreter.initFrames = Math.max(args[0].getNumber(), 16);
			ScriptInterpreter.initStack = Math.max(args[1].getNumber(), 32);
			ScriptInterpreter.initRegisters = Math.max(args[2].getNumber(), 64);
			return null;
		}

		case 557520195: {
			// Replaces the index registered under this name, or appends a new one, which keeps
			// existing symbol positions stable.
			i = symbols.indexOf(args[0].getString());
			if (i >= 0) {
				symbols.set(i, new NameIndex(args[0].getString(), args[1].getString()));
			} else {
				symbols.add(new NameIndex(args[0].getString(), args[1].getString()));
			}
			return null;
		}

		case -526561474: {
			if (args[0].getType() != 3) {
				scratch.setString(String.valueOf(args[0].getNumber()));
			} else {
				scratch.setString(args[0].getString());
			}
			return scratch;
		}

		case -232486942: {
			scratch.setString(describe());
			return scratch;
		}

		case 2001045816: {
			scratch.setNumber(args[0].length2());
			return scratch;
		}

		case -342935076: {
			scratch.setString(scriptName);
			return scratch;
		}

		case -2060038241: {
			runnable.remove(this);
			return null;
		}

		case 1264181185: {
			scratch.setBoolean(this.functions.get(args[0].getString()) != null);
			return scratch;
		}

		case -611829181: {
			scratch.setString(args[0].typeName());
			return scratch;
		}

		case 205528677: {
			String script = args[0].getString();
			loadLibrary(script, false);
			ScriptValue val = getGlobal(script);
			if (val != null && val.getString() != null) {
				loadLibrary(val.getString(), true);
			}
			return null;
		}

		case 1237835885: {
			scratch.copyFrom(args[0].deref().append(args[1]));
			return scratch;
		}

		case 606431309: {
			scratch.copyFrom(args[0].deref().putElement(args[1], args[2]));
			return scratch;
		}

		case 168237323: {
			ScriptInterpreter.initFrames = Math.max(args[0].getNumber(), 16);
			ScriptInterpreter.initStack = Math.max(args[1].getNumber(), 32);
			ScriptInterpreter.initRegisters = Math.max(args[2].getNumber(), 64);
			ScriptInterpreter.nextPriority = args[3].getNumber();
			return null;
		}

		case -28462027:
		case -28462026:
		case -28462025:
		case -28462024:
		case -28462023:
		case -28462022:
		case -28462021:
		case -28462020:
		case -28462019: {
			// An immediate spawn attaches the child to the root, as in fork.
			scratch.setObject(this.fork(this, name, args, true));
			return scratch;
		}

		case 1252859529: {
			// A nonzero suspendCount stops execute's loop, and each pump uses up one cycle. With
			// 1, the thread yields for the rest of this pump and runs on the next one; with 3, it
			// misses two pumps.
			suspendCount = 1;
			return null;
		}

		case 1252859530: {
			suspendCount = args[0].getNumber();
			return null;
		}

		case 1600144837: {
			ScriptInterpreter.bindSymbol(args[0].deref(), args[1].getString());
			return null;
		}

		case 86957174: {

			// Values not of type 2 are parsed from their string, and unparseable text gives 0.
			if (args[0].getType() != 2) {
				try {
					scratch.setNumber(Integer.parseInt(args[0].getString()));
				} catch (Exception e) {
					scratch.setNumber(0);
				}
			} else {
				scratch.setNumber(args[0].getNumber());
			}

			return scratch;
		}

		case -615940233: {
			for (i = 0; i < allContexts.size(); i++) {
				ScriptInterpreter member = (ScriptInterpreter) allContexts.get(i);
				if ((member.host == this.host) && (member != this)) {
					member.pause();
				}
			}
			return null;
		}

		case -615940232: {
			((ScriptInterpreter) args[0].asObject()).pause();
			return null;
		}

		case -1323136907: {
			scratch.setNumber(this.priority);
			return scratch;
		}
		}

		return this.host.dispatch(this, name, args);
	}

	private void storeIndexed(int operand) {
		// The stack holds the keys, the key count, the source value and the operator code on top;
		// keys+3 entries are popped.
		int val = stack[stackTop - 1].getNumber();
		ScriptValue src = stack[stackTop - 2];
		int keys = stack[stackTop - 3].getNumber();
		stackTop -= keys + 3;

		int base = stackTop;

		ScriptValue dst;
		if (operand < 0) {
			ObjectHashMap slots;
			if (operand == -1) {
				slots = scope;
			} else {
				slots = globals;
			}

			dst = getOrCreate(slots, stack[base].getString()).deref();
			if (keys == 1) {
				dst.applyBinary(src, val);
				return;
			}
			base++;
			keys--;
		} else {
			dst = registers[registerBase + operand].deref();
		}

		resolveChain(dst, base, keys).applyBinary(src, val);
	}

	private static void removeBinding(ObjectHashMap table, String name) {
		table.remove(name);
	}

	public static boolean isLoaded(String name) {
		boolean loaded = false;
		// Only scheduled contexts are searched, so functions held only by pending or detached
		// contexts are not found.
		outer: for (int i = 0; i < allContexts.size(); i++) {
			ScriptInterpreter context = (ScriptInterpreter) allContexts.get(i);

			Enumeration e = context.functions.values();
			while (e.hasMoreElements()) {
				FunctionInfo function = (FunctionInfo) e.nextElement();
				if (function.scriptName.equals(name)) {
					loaded = true;
					break outer;
				}
			}
		}
		return loaded;
	}

	public static ScriptValue getGlobal(String name) {
		return lookup(globals, name);
	}

	public static void removeGlobal(String name) {
		removeBinding(globals, name);
	}

	private void prepare(String name) {
		// Resets the context to the start of a top-level function with empty frames and stack; it
		// throws when no function has the name.
		FunctionInfo script = (FunctionInfo) this.functions.get(name);
		if (script == null) {
			throw new EngineException(2, "Invalid function " + name);
		}
		this.function = script;
		this.registerBase = 0;
		this.constants = this.function.constants;
		this.intConstants = this.function.ints;
		this.code = this.function.code;
		this.frameCount = 0;
		this.stackTop = 0;
		this.pc = 0;
	}

	/** The last character of a function name is its argument count. */
	private int argCount(String name) {
		// For example, "Main_0" gives 0 and "Tick_2" gives 2.
		return name.charAt(name.length() - 1) - 48;
	}

	/**
	 * Schedules and steps every live context. Returns true once the last
	 * context has finished.
	 */
	public static boolean pumpAll() {
		boolean result = false;
		long freeMemory = Runtime.getRuntime().freeMemory();
		stepCount = 0;

		// Threads spawned during the last pump join the schedule in priority order before any
		// stepping.
		if (pending.size() > 0) {

			for (int i = 0; i < pending.size(); i++) {
				ScriptInterpreter.insertByPriority((ScriptInterpreter) ScriptInterpreter.pending.get(i));
			}

			ScriptInterpreter.pending.clear();
		}

		for (int i = 0; i < ScriptInterpreter.allContexts.size(); i++) {
			ScriptInterpreter context = (ScriptInterpreter) ScriptInterpreter.allContexts.get(i);

			// Forks made while this context steps are compared against its priority.
			ScriptInterpreter.priorityThreshold = context.priority;

			if (!context.alive) {
				// Dead contexts are removed in place, and i is stepped back so the next entry is
				// not skipped.
				ScriptInterpreter.allContexts.removeAt(i);
				i--;
			} else if ((context.finished) && (!context.paused)) {
				ScriptInterpreter.current = context;
				if (context.execute()) {
					context.dispose();
				}

				if (context.suspendCount > 0) {
					context.suspendCount--;
				}
			}
		}
		// A garbage collection during the pump can make this negative.
		ScriptInterpreter.lastMemoryDelta = (int) (freeMemory - Runtime.getRuntime().freeMemory());

		if (allContexts.size() == 0) {
			result = true;
		}

		return result;
	}

	public static ObjectList getLog() {
		return current.log;
	}

	public static int getStepCount() {
		return stepCount;
	}

	private boolean execute() {
		int nargs, op, operand;
		int instr;
		String hostCall;

		boolean done = true;

		while ((suspendCount == 0) && (pc < code.length)) {
			stepCount++;
			// The low 5 bits are the opcode, and the rest is an operand biased by 1024, giving
			// -1024..1023. For example, 32930 is opcode 2 with operand 5. Jumps use the unbiased
			// upper bits as an absolute target.
			instr = code[pc++] & 0xFFFF;
			op = instr & 31;
			operand = (instr >> 5) - 1024;

			switch (op) {
			case 26: { // skipped unless the Debug global is set
				ScriptValue debug = getGlobal("Debug");
				if ((debug == null) || (!debug.isTrue())) {
					// The operand is a relative skip over the debug-only instructions.
					pc += operand;
				}
				break;
			}

			case 2: {
				stack[stackTop].setNumber(operand);
				stackTop++;
				break;
			}

			case 3: {
				stack[stackTop].setNumber(intConstants[operand]);
				stackTop++;
				break;
			}

			case 4: {
				stack[stackTop].setString(constants[operand]);
				stackTop++;
				break;
			}

			case 1: {
				stack[stackTop].setBoolean(operand != 0);
				stackTop++;
				break;
			}

			case 10: {
				stack[stackTop].setNull();
				stackTop++;
				break;
			}

			case 18: {
				// Replaces the top value with the result of unary operator number operand.
				stack[stackTop - 1].applyUnary(operand);
				break;
			}

			case 19: {
				// Pops the right operand and applies binary operator number operand to the value
				// beneath it.
				stackTop--;
				stack[stackTop - 1].applyBinary(stack[stackTop], operand);
				break;
			}

			case 5: {
				ScriptValue local = registers[registerBase + operand].deref();
				stack[stackTop].copyFrom(local);
				stackTop++;
				break;
			}

			case 20: {
				// Pushes a reference to the register itself rather than its value, so a later
				// store through it changes the register.
				stack[stackTop].setReference(registers[operand + registerBase]);
				stackTop++;
				break;
			}

			case 7: { // store into a register, through a reference unless storing one
				stackTop--;
				ScriptValue local = registers[registerBase + operand];
				if ((local.getType() == 6) && (stack[stackTop].getType() != 6)) {
					local = local.deref();
				}
				local.copyFrom(stack[stackTop]);
				break;
			}

			case 11: {
				// The stack holds the source value with the operator code on top, and the operator
				// is applied in place to the register's referenced value.
				stackTop -= 2;
				registers[registerBase + operand].deref().applyBinary(stack[stackTop], stack[stackTop + 1].getNumber());
				break;
			}

			case 22: {
				stackTop--;
				// Overwrites the register slot itself, replacing any reference it held.
				registers[registerBase + operand].copyFrom(stack[stackTop]);
				break;
			}

			case 6: {
				ScriptValue local = resolveValue(operand);
				stack[stackTop].copyFrom(local);
				stackTop++;
				break;
			}

			case 21: {
				ScriptValue local = resolveValue(operand);
				stack[stackTop].setReference(local);
				stackTop++;
				break;
			}

			case 8: {
				storeResult(operand);
				break;
			}

			case 12: {
				storeIndexed(operand);
				break;
			}

			case 23: {
				// Appends a copy of the popped value to the register's array, creating the array
				// on first use.
				ScriptValue local = registers[registerBase + operand];
				ObjectList list = local.getArray();
				if (list == null) {
					list = new ObjectList();
					local.setArray(list);
				}
				ScriptValue clone = new ScriptValue(stack[--stackTop]);
				list.add(clone);
				break;
			}

			case 13: {
				stackTop--;
				// The word popped here is the callee's register offset; the arity comes from the
				// last digit of the name constant.
				int base = stack[stackTop].getNumber();
				hostCall = constants[operand];
				nargs = argCount(hostCall);

				String callee = popFunctionName(hostCall, nargs);
				if (callee != null) {
					// The callee's name was one of the arguments and has been removed, so one
					// fewer argument remains.
					nargs--;
				} else {
					callee = hostCall;
				}

				log.push(callee);
				FunctionInfo function = resolveFunction(callee, nargs);
				if (function == null) {
					// A native call has already finished, so its log entry is dropped at once.
					log.pop();
				} else {
					enterFunction(base, function, nargs);
					runQueue.push(sentinel);
				}
				break;
			}

			case 9: {
				stackTop--;
				break;
			}

			case 17: {
				// A match pops both values and jumps. A mismatch pops only the top and keeps the
				// compared value for the next test.
				if (stack[stackTop - 1].equals(stack[stackTop - 2])) {
					stackTop -= 2;
					pc = instr >> 5;
				} else {
					stackTop--;
				}
				break;
			}

			case 15: {
				stackTop--;
				if (!stack[stackTop].toBoolean()) {
					pc = instr >> 5;
				}
				break;
			}

			case 24: {
				// Opcodes 24 and 25 leave the tested value on the stack, so it remains the result
				// when the jump is taken.
				if (stack[stackTop - 1].toBoolean()) {
					pc = instr >> 5;
				}
				break;
			}

			case 25: {
				if (!stack[stackTop - 1].toBoolean()) {
					pc = instr >> 5;
				}
				break;
			}

			case 16: {
				pc = instr >> 5;
				break;
			}

			case 14: { // return; threads queued in the finished frame are disposed
				// A return from the top-level function ends the thread by moving pc past the code.
				if (frameCount < 1) {
					pc = code.length;
				} else {
					log.pop();
					leaveFunction();

					while (true) {
						ScriptInterpreter queued = (ScriptInterpreter) runQueue.pop();
						if (queued == sentinel) {
							break;
						}
						queued.dispose();
					}
				}
				break;
			}

			default: {
				throw new EngineException(2, "Invalid command " + op);
			}
			}
		}

		// Returns false while code remains, which means the loop stopped on a suspend.
		return pc < code.length ? false : done;
	}

	private void leaveFunction() {
		this.frameCount--;
		CallFrame frame = this.frames[this.frameCount];
		this.function = frame.function;
		this.registerBase = frame.base;
		this.pc = frame.pc;
		// Moves the callee's top value into the first argument slot. For example, a caller at 5
		// with 2 arguments saved 3, and a callee ending at 6 has stack[5] copied to stack[3],
		// leaving stackTop 4.
		int top = frame.stackTop + 1;
		if (this.stackTop != top) {
			this.stack[top - 1].copyFrom(this.stack[this.stackTop - 1]);
		}
		this.stackTop = top;
		this.constants = this.function.constants;
		this.intConstants = this.function.ints;
		this.code = this.function.code;
	}

	private String describe() {
		buffer.setLength(0);
		// Builds "contexts,globals,scope", for example "3,12,40".
		buffer.append(allContexts.size()).append(',');
		buffer.append(globals.size()).append(',');
		buffer.append(scope.size());
		return buffer.toString();
	}

	public ScriptValue call(String name, ScriptValue[] args) {
		// The lock lets one caller at a time borrow the sentinel's state.
		synchronized (sentinel) {
			sentinel.host = host;
			sentinel.functions = functions;
			sentinel.scope = scope;
			sentinel.prepare(name);
			sentinel.pushArgs(argCount(name), args);

			// A suspend inside the call uses up one cycle per pass, as release does.
			while (!sentinel.execute()) {
				if (sentinel.suspendCount > 0) {
					sentinel.suspendCount--;
				}
			}

			// returnValue is shared, so a caller must copy it before the next call.
			if (sentinel.stackTop > 0) {
				returnValue.copyFrom(sentinel.stack[sentinel.stackTop - 1]);
			} else {
				returnValue.setNull();
			}
			// The borrowed references are released so the sentinel holds no context state between
			// calls.
			sentinel.host = null;
			sentinel.functions = null;
			sentinel.scope = null;
			return returnValue;
		}
	}

	/** Replaces this context's main script and registers its functions. */
	public void load(String scriptName) {
		// Each registered function is charged 44 units; the old charge is returned before the
		// table is replaced.
		int memoryDiff = functions.size() * 44;

		this.memoryEstimate -= memoryDiff;
		MemoryBudget.returnMemory(memoryDiff);

		this.functions.clear();
		// Clearing these maps also clears them for every child, which holds the same maps.
		this.scope.clear();

		BinaryTable data = (BinaryTable) memoryCache.get(scriptName);

		if (data == null) {
			data = BinaryTable.load(scriptName);
			memoryCache.add(data);
		}

		memoryDiff = data.strings.length * 44;

		this.memoryEstimate += memoryDiff;
		MemoryBudget.allocateMemory(memoryDiff);

		for (int i = 0; i < data.strings.length; i++) {
			String name = data.strings[i];
			FunctionInfo script = new FunctionInfo(scriptName, name, data.stringLists[i], data.intLists[i],
					data.shortLists[i], true);
			functions.put(name, script);
		}

		this.runnable.clear();

		// A global named after the script, when it holds a string, names a library that is
		// force-loaded over this script's functions.
		ScriptValue val = getGlobal(scriptName);
		if (val != null && val.getString() != null) {
			loadLibrary(val.getString(), true);
		}
		this.scriptName = scriptName;
		// Only scheduled or pending contexts start Main_0 on load.
		if (ScriptInterpreter.pending.indexOf(this) >= 0 || ScriptInterpreter.allContexts.indexOf(this) >= 0) {
			startScript("Main_0", null);
		}
	}

	/** Adds functions from another script. Pass force to also replace the main script's functions. */
	public void loadLibrary(String scriptName, boolean force) {
		BinaryTable data = (BinaryTable) memoryCache.get(scriptName);

		if (data == null) {
			data = BinaryTable.load(scriptName);
			memoryCache.add(data);
		}

		for (int i = 0; i < data.strings.length; i++) {
			FunctionInfo info = (FunctionInfo) functions.get(data.strings[i]);

			// Without force, only new names and library functions are replaced. A replaced entry
			// keeps its owner and loaded flag, so a main-script function overwritten by force
			// still belongs to the main script.
			if (info == null || (!info.loaded) || force) {
				if (info == null) {
					memoryEstimate += 44;
					MemoryBudget.allocateMemory(44);
				}

				String owner = info == null ? scriptName : info.scriptName;
				boolean loaded = info == null ? false : info.loaded;
				String name = data.strings[i];
				info = new FunctionInfo(owner, name, data.stringLists[i], data.intLists[i], data.shortLists[i],
						loaded);
				functions.put(name, info);
			}
		}
	}

	/** Removes every function belonging to a script from this context. */
	public void unload(String scriptName) {
		// Nothing is removed when the script's table is not cached. Keys are collected first and
		// then removed, so the map is not changed while it is being enumerated.
		if (memoryCache.get(scriptName) != null) {
			Enumeration enums = functions.values();
			ObjectList keysToRemove = new ObjectList();

			while (enums.hasMoreElements()) {
				FunctionInfo element = (FunctionInfo) enums.nextElement();
				if (element.scriptName != null && element.scriptName.equals(scriptName)) {
					keysToRemove.add(element.funcName);
				}
			}

			for (int i = 0; i < keysToRemove.size(); i++) {
				memoryEstimate -= 44;
				MemoryBudget.returnMemory(44);
				functions.remove(keysToRemove.get(i));
			}
		}
	}

	public void pause() {
		for (int i = 0; i < fields.size(); i++) {
			((ScriptInterpreter) fields.get(i)).pause();
		}
		paused = true;
		// resume does not undo this extra cycle, so the first pump after resume uses it up without
		// running code.
		suspendCount++;
	}

	public void resume() {
		for (int i = 0; i < fields.size(); i++) {
			((ScriptInterpreter) fields.get(i)).resume();
		}
		paused = false;
	}

	public void dispose() {
		// Each child's dispose removes it from this list through its parent link, so the loop
		// ends.
		while (fields.size() > 0) {
			((ScriptInterpreter) fields.get(0)).dispose();
		}

		if (parent != null) {
			parent.runQueue.remove(this);
			parent.fields.remove(this);
		}

		runnable.remove(this);

		alive = false;
		// Stops execute's loop if this context is currently running; pumpAll removes it from
		// allContexts later.
		suspendCount++;

		MemoryBudget.returnMemory(memoryEstimate);
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	public boolean isAlive() {
		return alive;
	}

	public int[] getSizes() {
		ScriptInterpreter root = root();
		return new int[] { root.frames.length, root.stack.length, root.registers.length };
	}

	public ScriptInterpreter root() {
		ScriptInterpreter root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		return root;
	}

	public boolean isIdle() {
		// True when no context waits for exclusive running or this context is at the head of that
		// queue.
		return runnable.size() == 0 || this == runnable.peek();
	}
}
