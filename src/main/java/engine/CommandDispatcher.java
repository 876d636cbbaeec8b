/*
 * Routes each script call to the engine by the hash code of its function name. Most cases pass
 * their arguments to RenderQueue as queued draw steps; others drive key and touch state, music and
 * sounds, the DataStore, NumericValue arithmetic, LinkedDeque objects, buttons and animation
 * players. Every case returns either null or the one shared value field after overwriting it, so a
 * caller must read a result before the next dispatch. loadScript creates the interpreter in
 * runtime and passes this dispatcher to ScriptInterpreter.create; callFunction, startRuntime,
 * resumeRuntime and releaseRuntime all act on that one instance. drawCustom reads its first
 * argument back with CommonUtil.poolAt, a pool the callback case fills with CommonUtil.addToPool.
 */
package engine;

import adapter.AdaEGL11;
import adapter.AdaResource;
import common.CommonUtil;
import common.IntList;
import common.LinkedDeque;
import common.ObjectList;
import engine.detail.DrawCommand;
import engine.detail.ScriptValue;
import extend.AnimationPlayer;
import extend.Button2;
import extend.DataStore;
import extend.NumericValue;
import extend.SpriteInfo;
import extend.TextLayout;

//脚本函数的分配类
public class CommandDispatcher {
	/**
	 * Null until loadScript runs. Every lifecycle method below checks for null first, so calling
	 * them before a script is loaded does nothing, except callFunction, which throws.
	 */
	protected ScriptInterpreter runtime;// 绑定的执行引擎
	/**
	 * This single object is reused by every case that returns a result and by setResultString. A
	 * caller that keeps a returned reference will see it change on the next call that writes a
	 * result.
	 */
	protected ScriptValue value = new ScriptValue();// 返回值
	/**
	 * Supplies gravity readings, properties, input switches, painting, exit and game restart to
	 * the cases below.
	 */
	protected GameApp host;// 引擎主类
	
	/**
	 * No interpreter is created here, so loadScript must run before callFunction can succeed.
	 */
	public CommandDispatcher(GameApp host){
		this.host = host;
	}
	
	//取出 value 在 shift 位置、被 mask 限定的位段
	private int extractBits(int mask, int shift, int value) {
		// The mask is given unshifted, as insertBits takes fill. For example, mask 0xF, shift 4 and
		// value 0x5F give (0x5F >> 4) & 0xF = 5.
		return value >> shift & mask;
	}

	//把 bits 中 position 位置的 fill 位清掉，再写入 mask
	private int insertBits(int bits, int position, int fill, int mask) {
		// Clears the fill bits shifted to position, then ORs in mask at the same position. For
		// example, bits 0xFF, position 4, fill 0xF and mask 0x3 give (~0xF0 & 0xFF) | 0x30 = 0x0F
		// | 0x30 = 0x3F. mask is not trimmed to fill, so set bits wider than fill also land
		// outside the cleared field.
		return ~(fill << position) & bits | mask << position;
	}
	
	//脚本的运行函数，根据函数的名称分配到对应的脚本事件
	public ScriptValue dispatch(ScriptInterpreter engine, String funcName, ScriptValue[] params) {
		// Each case sets result to null or to value, and the default throws, so no path returns
		// without assigning result.
		ScriptValue result;
		// There is no string comparison after the switch, so any name with the same hash code runs
		// that case. String.hashCode adds the last character as is, so names that differ only by
		// one step in their final character have adjacent codes. Here such pairs are the short and
		// long argument forms, for example -1840651903 (z fixed at 0) and -1840651902 (z from the
		// script). No case checks params.length, so a call with too few arguments fails with
		// ArrayIndexOutOfBoundsException.
		switch (funcName.hashCode()) {
		case -2110871157: {
			RenderQueue.setLayerVisible(params[0].getNumber(), params[1].isTrue());
			result = null;
			break;
		}
		case -2061096091: {
			// params[2] is a length, not an end index. For "abcdef", 1 and 3 the result is
			// substring(1, 4) = "bcd". An out-of-range start or length throws
			// StringIndexOutOfBoundsException.
			value.setString(params[0].getString().substring(params[1].getNumber(), params[1].getNumber() + params[2].getNumber()));
			result = value;
			break;
		}
		case -2055969699: {
			value.setObject(new AnimationPlayer(params[0].getString(), params[1].getNumber(), params[2].getNumber()));
			result = value;
			break;
		}
		case -2055444833: {
			RenderQueue.queueStartMask();
			result = null;
			break;
		}
		case -2055247305: {
			CommonUtil.setSeed2(params[0].getNumber());
			result = null;
			break;
		}
		case -2055247304: {
			CommonUtil.setRandomSeed(params[0].getNumber(), params[1].getNumber());
			result = null;
			break;
		}
		case -2001811379: {
			// String.split treats the separator as a regular expression and drops trailing empty
			// pieces. For example, "a,b,," split on "," gives two elements, "a" and "b".
			String[] parts = params[0].getString().split(params[1].getString());
			ObjectList list = new ObjectList(parts.length + 1);
			for (int i = 0; i < parts.length; i++) {
				list.add(new ScriptValue(parts[i]));
			}
			value.setArray(list);
			result = value;
			break;
		}
		case -1966667477: {
			value.setNumber(CommonUtil.nextRandomInt(params[0].getNumber()));
			result = value;
			break;
		}
		case -1966667476: {
			value.setNumber(CommonUtil.nextRandom(params[0].getNumber(), params[1].getNumber()));
			result = value;
			break;
		}
		case -1934672952: {
			Button2 button = (Button2) params[0].asObject();
			// The button's input result is taken before register() is called, so handleInput sees
			// the button's state from before this call registers it.
			value.setNumber(button.handleInput(engine));
			button.register();
			result = value;
			break;
		}
		case -1934672950: {
			Button2 button = (Button2) params[0].asObject();
			// Unlike case 2108175911, which only moves the button, this form applies the new
			// offset before handleInput, so the input result is computed after the move.
			button.setOffset(params[1].getNumber(), params[2].getNumber());
			value.setNumber(button.handleInput(engine));
			button.register();
			result = value;
			break;
		}
		case -1905666138: {
			// The one-argument form always passes true. Case -1905666137 takes that flag from the
			// script instead.
			Music.playMusic(params[0].getString(), true);
			result = null;
			break;
		}
		case -1905666137: {
			Music.playMusic(params[0].getString(), params[1].isTrue());
			result = null;
			break;
		}
		case -1840651903: {
			RenderQueue.queueTranslate(params[0].getNumber(), params[1].getNumber(), 0);
			result = null;
			break;
		}
		case -1840651902: {
			RenderQueue.queueTranslate(params[0].getNumber(), params[1].getNumber(), params[2].getNumber());
			result = null;
			break;
		}
		case -1819965287: {
			// All three key queries answer only while engine.isIdle() holds; otherwise they report
			// null or false, whatever keys are held.
			if (engine.isIdle()) {
				// firstPressedKey is used as an index into keyNames. setResultString turns a null
				// entry into a script null.
				setResultString(KeyState.keyNames[KeyState.firstPressedKey()]);
			} else {
				value.setNull();
			}
			result = value;
			break;
		}
		case -1819965286: {
			if (engine.isIdle()) {
				value.setBoolean(KeyState.isKeyDown(KeyState.keyIndexByName(params[0].getString())));
			} else {
				value.setBoolean(false);
			}
			result = value;
			break;
		}
		case -1819965284: {
			if (engine.isIdle()) {
				value.setBoolean(KeyState.isRepeatDue(KeyState.keyIndexByName(params[0].getString()), params[1].getNumber(),
						params[2].getNumber()));
			} else {
				value.setBoolean(false);
			}
			result = value;
			break;
		}
		case -1759097887: {
			RenderQueue.queueRect(params[0].getNumber(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber());
			result = null;
			break;
		}
		case -1715672257: {
			// Type code 3 chooses the text constructor. Every other argument type is read as a
			// number.
			if (params[0].getType() == 3) {
				value.setObject(new NumericValue(params[0].getString()));
			} else {
				value.setObject(new NumericValue(params[0].getNumber()));
			}
			result = value;
			break;
		}
		case -1700757821: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			animator.clearEvents();
			result = null;
			break;
		}
		case -1700757819: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			animator.setEventText(params[1].getString(), params[2].getString());
			result = null;
			break;
		}
		case -1700757817: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			animator.setEvent(params[1].getString(), params[2].getNumber(), params[3].getString(), params[4].getNumber());
			result = null;
			break;
		}
		case -1538362817: {
			RenderQueue.queueDefineMask();
			result = null;
			break;
		}
		case -1393276954: {
			value.setObject(new LinkedDeque());
			result = value;
			break;
		}
		case -1320569657: {
			DataStore.removeValue(params[0].getString());
			result = null;
			break;
		}
		case -1315400471: {
			value.setBoolean(AdaResource.resourceIsExist(params[0].getString()));
			result = value;
			break;
		}
		case -1233137423: {
			value.setNumber(host.getGravityX());
			result = value;
			break;
		}
		case -1233136462: {
			value.setNumber(host.getGravityY());
			result = value;
			break;
		}
		case -1233135501: {
			value.setNumber(host.getGravityZ());
			result = value;
			break;
		}
		case -1223786435: {
			// A name that host.getProperty does not know returns null, which becomes a script null
			// rather than an empty string.
			String text = translate(params[0].getString());
			if (text != null) {
				value.setString(text);
			} else {
				value.setNull();
			}
			result = value;
			break;
		}
		case -1220648455: {
			// One flag switches key input and pointer input on or off together.
			host.setKeysEnabled(params[0].isTrue());
			host.setPointerEnabled(params[0].isTrue());
			result = null;
			break;
		}
		case -1163155950: {
			// Frame counter, render queue and every cache are cleared before System.gc and
			// initGame, so the restarted game loads into empty caches. Moving initGame earlier
			// would let the clears discard what it loads.
			GameApp.incrementFrame();
			RenderQueue.resetQueue();
			Animation.clearCache();
			SpriteSheet.flushCache();
			Music.clear();
			ScriptInterpreter.clearCache();
			DataTable.clearCache();
			System.gc();
			host.initGame();
			result = null;
			break;
		}
		case -1149837685: {
			RenderQueue.setLayer(params[0].getNumber());
			result = null;
			break;
		}
		case -1135134035: {
			// params[2] is passed as a whole ScriptValue, not as a number or string like its
			// neighbours.
			value.setObject(new TextLayout(params[0].getString(), params[1].getNumber(), params[2], params[3].getNumber(),
					params[4].getNumber(), params[5].getNumber()));
			result = value;
			break;
		}
		case -1135134034: {
			value.setObject(new TextLayout(params[0].getString(), (AnimationPlayer) params[1].asObject(), params[2].getNumber(),
					params[3], params[4].getNumber(), params[5].getNumber(), params[6].getNumber()));
			result = value;
			break;
		}
		case -1134532119: {
			LinkedDeque deque = (LinkedDeque) params[0].asObject();
			// The deque stores a new ScriptValue built from the argument, not the argument object
			// itself. The pushed value is also returned to the script; case 1097650307 does the
			// same at the other end.
			deque.addFirst(new ScriptValue(params[1]));
			value.copyFrom(params[1]);
			result = value;
			break;
		}
		case -1071332756: {
			LinkedDeque deque = (LinkedDeque) params[0].asObject();
			// removeLast, removeFirst, getFirst, getLast and get are cast to ScriptValue; the push
			// cases here only ever insert ScriptValue objects.
			value.copyFrom((ScriptValue) deque.removeLast());
			result = value;
			break;
		}
		case -1045834073: {
			int key = KeyState.keyIndexByName(params[0].getString());
			boolean pressed = params[1].isTrue();
			KeyState.setKeyState(key, pressed);
			// Sets both the named key and the action it maps to, so code reading either index sees
			// the same press state.
			KeyState.setKeyState(KeyState.softKeyToAction(key), pressed);
			result = null;
			break;
		}
		case -1042738811: {
			// Fixed arguments 0, 0, -1, -1, where case 123695623 takes all four from the script.
			RenderQueue.queueShapeMask(0, 0, -1, -1);
			result = null;
			break;
		}
		case -903520643: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			animator.setTag(params[1].getNumber());
			result = null;
			break;
		}
		case -901910669: {
			LinkedDeque deque = (LinkedDeque) params[0].asObject();
			value.setNumber(deque.size());
			result = value;
			break;
		}
		case -897212307: {
			// The loaded animation is applied with -1 and null, and nothing is returned to the
			// script.
			Animation.load(params[0].getString()).apply(-1, null);
			result = null;
			break;
		}
		case -863633313: {
			value.setBoolean(DataStore.save());
			result = value;
			break;
		}
		case -857510773: {
			value.setString(NumericValue.format((NumericValue) params[0].asObject(), params[1].getNumber()));
			result = value;
			break;
		}
		case -816500179: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			value.setNumber(animator.sequence);
			result = value;
			break;
		}
		case -807672899: {
			// Searches from the index in params[2] and yields -1 when the text is not found.
			value.setNumber(params[0].getString().indexOf(params[1].getString(), params[2].getNumber()));
			result = value;
			break;
		}
		case -804281613: {
			value.setNumber(CommonUtil.elapsedMillis());
			result = value;
			break;
		}
		case -764115704: {
			Button2 button = (Button2) params[0].asObject();
			// The script passes an enabled flag, so it is inverted before setDisabled.
			button.setDisabled(!params[1].isTrue());
			result = null;
			break;
		}
		case -518063318: {
			// params[2] and params[1] go to the constructor in swapped order, with -1 second. Case
			// -53911334 makes the same call with true as the last argument.
			SpriteInfo sprite = new SpriteInfo(params[0].getString(), -1, params[2].getNumber(), params[1].getNumber(), false);
			value.setObject(sprite);
			result = value;
			break;
		}
		case -498610017: {
			// Reports 0 while the engine is busy or a button has focus. Case 359159638 returns
			// Touch.getState() with no such gate.
			if (engine.isIdle() && !Button2.hasFocus()) {
				value.setNumber(Touch.getState());
			} else {
				value.setNumber(0);
			}
			result = value;
			break;
		}
		case -455417496: {
			// A null source string gives a script null. replaceAll reads params[1] as a regular
			// expression and params[2] as a replacement pattern.
			if (params[0].getString() != null) {
				value.setString(params[0].getString().replaceAll(params[1].getString(), params[2].getString()));
			} else {
				value.setNull();
			}
			result = value;
			break;
		}
		case -381918848: {
			RenderQueue.queueFillRect(params[0].getNumber(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber());
			result = null;
			break;
		}
		case -371755117: {
			RenderQueue.queueColorById(params[0].getNumber());
			result = null;
			break;
		}
		case -371755115: {
			RenderQueue.queueColorRgb(params[0].getNumber(), params[1].getNumber(), params[2].getNumber());
			result = null;
			break;
		}
		case -299064051: {
			RenderQueue.queueFontStyle(params[0].getNumber(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber());
			result = null;
			break;
		}
		case -295214299: {
			// The queue is emptied, the named script function runs through callFunction, then
			// forcePaint is called, in that order. This throws if no live interpreter is loaded.
			RenderQueue.resetQueue();
			callFunction(params[0].getString(), null);
			host.context.forcePaint();
			result = null;
			break;
		}
		case -277064392: {
			RenderQueue.queueStopMask();
			result = null;
			break;
		}
		case -243992126: {
			value.setNumber(NumericValue.toInt((NumericValue) params[0].asObject()));
			result = value;
			break;
		}
		case -216355528: {
			value.setNumber(DataTable.getRowCount(params[0].getNumber()));
			result = value;
			break;
		}
		case -210896415: {
			host.exit();
			result = null;
			break;
		}
		case -185436286: {
			value.setObject(new Button2(params[0].getString(), params[1].getNumber(), params[2].getNumber()));
			result = value;
			break;
		}
		case -185436285: {
			value.setObject(new Button2(params[0].getNumber(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber()));
			result = value;
			break;
		}
		case -136516173: {
			value.setObject(new SpriteInfo(params[0].getString(), params[1].getNumber(), params[2].getNumber(), 0, false));
			result = value;
			break;
		}
		case -128116137: {
			RenderQueue.queueBlend(params[0].isTrue());
			result = null;
			break;
		}
		case -73412601: {
			RenderQueue.queueTextLayout((TextLayout) params[0].asObject(), params[1].getNumber(), params[2].getNumber(),
					params[3].getNumber(), params[4].getNumber());
			result = null;
			break;
		}
		case -61787979: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			// Animation.queue and Animation.registry are shared static lists, cleared on each use.
			// The array handed back is registry itself, so cases 856725942, 908576697 and
			// 2058609991 overwrite what a script got from an earlier call.
			IntList indexList = Animation.queue;
			ObjectList poolList = Animation.registry;
			indexList.clear();
			poolList.clear();
			// The extra flag from params[1] goes to collectRecursive; case 856725942 uses collect
			// with the same sequence and frame but no flag.
			animator.getSprite().collectRecursive(indexList, animator.sequence, animator.frame, params[1].isTrue());
			CommonUtil.appendIntList(indexList, poolList);
			value.setArray(poolList);
			result = value;
			break;
		}
		case -53911334: {
			SpriteInfo fontSprite = new SpriteInfo(params[0].getString(), -1, params[2].getNumber(), params[1].getNumber(), true);
			value.setObject(fontSprite);
			result = value;
			break;
		}
		// 参数较少的写法依次把缺少的参数补 0，再统一落到最后一项
		case -44017977:
			// Entering at a shorter form zeroes every later slot through params[8] by falling
			// through. For example, at -44017974 slots 4 to 8 become 0. The interpreter must
			// therefore pass an array of at least nine slots even for short calls, or these writes
			// throw.
			params[1].setNumber(0);
		case -44017976:
			params[2].setNumber(0);
		case -44017975:
			params[3].setNumber(0);
		case -44017974:
			params[4].setNumber(0);
		case -44017973:
			params[5].setNumber(0);
		case -44017972:
			params[6].setNumber(0);
		case -44017971:
			params[7].setNumber(0);
		case -44017970:
			params[8].setNumber(0);
		case -44017969: {
			// Each of the eight arguments is passed through CommonUtil.addToPool. drawCustom reads
			// its first one back with CommonUtil.poolAt(command.arg1).
			RenderQueue.queueCallback(this, params[0].getString(), CommonUtil.addToPool(params[1]), CommonUtil.addToPool(params[2]), CommonUtil.addToPool(params[3]), CommonUtil.addToPool(params[4]), CommonUtil.addToPool(params[5]), CommonUtil.addToPool(params[6]), CommonUtil.addToPool(params[7]), CommonUtil.addToPool(params[8]));
			result = null;
			break;
		}
		case -40305075: {
			// The one-argument rotate uses the fixed axis (0, 0, 1); case -40305072 takes the axis
			// from the script.
			RenderQueue.queueRotate(params[0].getNumber(), 0, 0, 1);
			result = null;
			break;
		}
		case -40305072: {
			RenderQueue.queueRotate(params[0].getNumber(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber());
			result = null;
			break;
		}
		case -7622872: {
			// The two-argument forms combine the target with one operand. The paired
			// three-argument forms (setSum, setDifference, setProduct, setQuotient) take two
			// operands and store their result in the target.
			NumericValue.add((NumericValue) params[0].asObject(), params[1]);
			result = null;
			break;
		}
		case -7622871: {
			NumericValue.setSum((NumericValue) params[0].asObject(), params[1], params[2]);
			result = null;
			break;
		}
		case -4686056: {
			NumericValue.assign((NumericValue) params[0].asObject(), params[1]);
			result = null;
			break;
		}
		case -4686055: {
			NumericValue.setQuotient((NumericValue) params[0].asObject(), params[1], params[2]);
			result = null;
			break;
		}
		case -2838769: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			animator.setFrame(params[1].getNumber());
			result = null;
			break;
		}
		case 3973515: {
			NumericValue.multiply((NumericValue) params[0].asObject(), params[1]);
			result = null;
			break;
		}
		case 3973516: {
			NumericValue.setProduct((NumericValue) params[0].asObject(), params[1], params[2]);
			result = null;
			break;
		}
		case 9045673: {
			NumericValue.divide((NumericValue) params[0].asObject(), params[1]);
			result = null;
			break;
		}
		case 9505031: {
			NumericValue.subtract((NumericValue) params[0].asObject(), params[1]);
			result = null;
			break;
		}
		case 9505032: {
			NumericValue.setDifference((NumericValue) params[0].asObject(), params[1], params[2]);
			result = null;
			break;
		}
		case 70773923: {
			// Same call as case 451705916; both pop the matrix that cases 451705918 and 2036994156
			// push.
			RenderQueue.queuePopMatrix();
			result = null;
			break;
		}
		case 98246025: {
			LinkedDeque deque = (LinkedDeque) params[0].asObject();
			// The index from params[1] is passed as is to deque.get.
			value.copyFrom((ScriptValue) deque.get(params[1].getNumber()));
			result = value;
			break;
		}
		case 123695623: {
			RenderQueue.queueShapeMask(params[0].getNumber(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber());
			result = null;
			break;
		}
		case 142479327: {
			DataStore.setValue(params[0].getString(), params[1]);
			result = null;
			break;
		}
		case 153060575: {
			value.copyFrom(DataStore.getValue(params[0].getString()));
			result = value;
			break;
		}
		case 187837996: {
			LinkedDeque deque = (LinkedDeque) params[0].asObject();
			value.copyFrom((ScriptValue) deque.getFirst());
			result = value;
			break;
		}
		case 207089077: {
			value.setNumber(CommonUtil.currentTimeSeconds());
			result = value;
			break;
		}
		case 212506438: {
			RenderQueue.queueLine(params[0].getNumber(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber());
			result = null;
			break;
		}
		case 275521197: {
			Touch.moveTo(params[0].getNumber(), params[1].getNumber());
			result = null;
			break;
		}
		case 275521198: {
			Touch.update(params[0].getNumber(), params[1].getNumber(), params[2].isTrue());
			result = null;
			break;
		}
		case 346469694: {
			LinkedDeque deque = (LinkedDeque) params[0].asObject();
			value.copyFrom((ScriptValue) deque.removeFirst());
			result = value;
			break;
		}
		case 357096402: {
			value.setBoolean(DataStore.selectStore(params[0].getString()));
			result = value;
			break;
		}
		case 359159638: {
			value.setNumber(Touch.getState());
			result = value;
			break;
		}
		case 412644619: {
			RenderQueue.queueAlpha(params[0].getNumber());
			result = null;
			break;
		}
		case 451705916: {
			RenderQueue.queuePopMatrix();
			result = null;
			break;
		}
		case 451705918: {
			// Push then translate, so the translation applies only until the matching pop.
			RenderQueue.queuePushMatrix();
			RenderQueue.queueTranslate(params[0].getNumber(), params[1].getNumber(), 0);
			result = null;
			break;
		}
		case 460214739: {
			AdaEGL11.registerProgram(params[0].getString());
			result = null;
			break;
		}
		case 477813502: {
			System.gc();
			result = null;
			break;
		}
		case 484543176: {
			value.setBoolean(DataStore.load());
			result = value;
			break;
		}
		case 517353725: {
			value.copyFrom(DataTable.loadItem(params[0].getNumber(), params[1].getNumber(), params[2].isTrue()));
			result = value;
			break;
		}
		case 517353726: {
			// params[2] is passed as an array, unlike the three-argument form, which takes only
			// numbers and a flag.
			value.copyFrom(DataTable.loadRecord(params[0].getNumber(), params[1].getNumber(), params[2].getArray(),
					params[3].isTrue()));
			result = value;
			break;
		}
		case 570608372: {
			RenderQueue.queueProgram(params[0].getString());
			result = null;
			break;
		}
		case 586118078: {
			LinkedDeque deque = (LinkedDeque) params[0].asObject();
			value.copyFrom((ScriptValue) deque.getLast());
			result = value;
			break;
		}
		case 681844558: {
			// Returns whatever host.openPlatformUrl reports. Case -1315400471 asks
			// AdaResource.resourceIsExist instead.
			value.setBoolean(hasResource(params[0].getString()));
			result = value;
			break;
		}
		case 704152902: {
			value.setNumber(Touch.getX());
			result = value;
			break;
		}
		case 704153863: {
			value.setNumber(Touch.getY());
			result = value;
			break;
		}
		case 779566484: {
			Button2 button = (Button2) params[0].asObject();
			button.setProperty(params[1].getString(), params[2].getString());
			result = null;
			break;
		}
		case 834866620: {
			// Four names come from params[1] to params[4]. The fifth slot is left null.
			String[] snds = {params[1].getString(), params[2].getString(), params[3].getString(), params[4].getString(), null};
			Button2 button = (Button2) params[0].asObject();
			button.setSoundNames(snds);
			result = null;
			break;
		}
		case 856725942: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			IntList indexList = Animation.queue;
			ObjectList poolList = Animation.registry;
			indexList.clear();
			poolList.clear();
			animator.getSprite().collect(indexList, animator.sequence, animator.frame);
			CommonUtil.appendIntList(indexList, poolList);
			value.setArray(poolList);
			result = value;
			break;
		}
		case 856777407: {
			LinkedDeque deque = (LinkedDeque) params[0].asObject();
			deque.clear();
			result = null;
			break;
		}
		case 867433675: {
			Settings.setSlot(params[0].getNumber(), params[1].getNumber());
			result = null;
			break;
		}
		case 908576697: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			ObjectList poolList = Animation.registry;
			poolList.clear();
			// getRect's int array is copied into the shared registry list, which is returned.
			CommonUtil.appendIntArray(animator.getSprite().getRect(animator.sequence), poolList);
			value.setArray(poolList);
			result = value;
			break;
		}
		case 927922184: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			value.setNumber(animator.frame);
			result = value;
			break;
		}
		case 968341738: {
			RenderQueue.queueText(params[0].getString(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber());
			result = null;
			break;
		}
		case 968341739: {
			SpriteInfo sprite = (SpriteInfo) params[0].asObject();
			// Letter spacing comes from the SpriteInfo, and only the text and three numbers come
			// from the script.
			RenderQueue.queueSheetText(sprite.getResource(), params[1].getString(), sprite.spacing, params[2].getNumber(),
					params[3].getNumber(), params[4].getNumber());
			result = null;
			break;
		}
		case 1052606391: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			// These draw forms also step the player and return whether a non-looping run finished;
			// the matching cases from 1231986258 on queue the same draw and return nothing.
			RenderQueue.queueDrawableMirrored(animator.getSprite(), animator.sequence, animator.tag, animator.frame,
					animator.anchor, animator.events);
			// The draw is queued before advance(), so the frame drawn is the one from before this
			// call's step.
			value.setBoolean(animator.advance());
			result = value;
			break;
		}
		case 1052606393: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			RenderQueue.queueDrawable(animator.getSprite(), animator.sequence, animator.tag, animator.frame,
					params[1].getNumber(), params[2].getNumber(), animator.anchor, animator.events);
			value.setBoolean(animator.advance());
			result = value;
			break;
		}
		case 1052606394: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			RenderQueue.queueDrawable(animator.getSprite(), animator.sequence, animator.tag, animator.frame,
					params[1].getNumber(), params[2].getNumber(), params[3].getNumber(), animator.events);
			value.setBoolean(animator.advance());
			result = value;
			break;
		}
		case 1053982825: {
			SpriteInfo spriteInfo = (SpriteInfo) params[0].asObject();
			// The frame comes from the SpriteInfo; case 1053982826 takes it from params[1].
			RenderQueue.queueFrameQuad(spriteInfo.getResource(), spriteInfo.frame);
			result = null;
			break;
		}
		case 1053982826: {
			RenderQueue.queueFrameQuad(((SpriteInfo) params[0].asObject()).getResource(), params[1].getNumber());
			result = null;
			break;
		}
		case 1053982827: {
			SpriteInfo spriteInfo = (SpriteInfo) params[0].asObject();
			RenderQueue.queueFrame(spriteInfo.getResource(), spriteInfo.frame,
					params[1].getNumber(), params[2].getNumber(), spriteInfo.offset);
			result = null;
			break;
		}
		case 1053982828: {
			SpriteInfo spriteInfo = (SpriteInfo) params[0].asObject();
			RenderQueue.queueFrame(spriteInfo.getResource(), params[1].getNumber(),
					params[2].getNumber(), params[3].getNumber(), spriteInfo.offset);
			result = null;
			break;
		}
		case 1053982829: {
			RenderQueue.queueFrame(((SpriteInfo) params[0].asObject()).getResource(), params[1].getNumber(),
					params[2].getNumber(), params[3].getNumber(), params[4].getNumber());
			result = null;
			break;
		}
		case 1097650307: {
			LinkedDeque deque = (LinkedDeque) params[0].asObject();
			// The deque stores a new ScriptValue built from the argument, and the pushed value is
			// returned, as in case -1134532119.
			deque.addLast(new ScriptValue(params[1]));
			value.copyFrom(params[1]);
			result = value;
			break;
		}
		case 1158881376: {
			FontRenderer.create(params[0].getNumber(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber());
			result = null;
			break;
		}
		case 1176175184: {
			Music.load(params[0].getNumber(), params[1].getString(), params[2].isTrue());
			result = null;
			break;
		}
		case 1218276405: {
			SpriteInfo spriteInfo = (SpriteInfo) params[0].asObject();
			// Width of the SpriteInfo's own frame; case 1218276406 measures a frame number given
			// by the script.
			value.setNumber(spriteInfo.getResource().getFrameWidth(spriteInfo.frame));
			result = value;
			break;
		}
		case 1218276406: {
			value.setNumber(((SpriteInfo) params[0].asObject()).getResource().getFrameWidth(params[1].getNumber()));
			result = value;
			break;
		}
		case 1218290820: {
			SpriteInfo spriteInfo = (SpriteInfo) params[0].asObject();
			value.setNumber(spriteInfo.getResource().getFrameHeight(spriteInfo.frame));
			result = value;
			break;
		}
		case 1218290821: {
			value.setNumber(((SpriteInfo) params[0].asObject()).getResource().getFrameHeight(params[1].getNumber()));
			result = value;
			break;
		}
		case 1231986258: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			RenderQueue.queueDrawableMirrored(animator.getSprite(), animator.sequence, animator.tag, animator.frame,
					animator.anchor, animator.events);
			result = null;
			break;
		}
		case 1231986260: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			RenderQueue.queueDrawable(animator.getSprite(), animator.sequence, animator.tag, animator.frame,
					params[1].getNumber(), params[2].getNumber(), animator.anchor, animator.events);
			result = null;
			break;
		}
		case 1231986261: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			RenderQueue.queueDrawable(animator.getSprite(), animator.sequence, animator.tag, animator.frame,
					params[1].getNumber(), params[2].getNumber(), params[3].getNumber(), animator.events);
			result = null;
			break;
		}
		case 1231986263: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			// Sequence and frame come from the script rather than from the player, and the player
			// is not stepped.
			RenderQueue.queueDrawable(animator.getSprite(), params[1].getNumber(), animator.tag, params[2].getNumber(),
					params[3].getNumber(), params[4].getNumber(), params[5].getNumber(), animator.events);
			result = null;
			break;
		}
		case 1343431209: {
			TextLayout layout = (TextLayout) params[0].asObject();
			value.setNumber(layout.getLineCount());
			result = value;
			break;
		}
		case 1388460608: {
			// The script's order matches insertBits: bits, position, fill, mask.
			value.setNumber(insertBits(params[0].getNumber(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber()));
			result = value;
			break;
		}
		case 1433735848: {
			// The style is set on the shared FontRenderer before measuring, with -1 for the other
			// three style arguments. The style stays set after this call.
			FontRenderer.getInstance().setStyle(params[0].getNumber(), -1, -1, -1);
			value.setNumber(FontRenderer.getInstance().measureWidth(params[1].getString()));
			result = value;
			break;
		}
		case 1442756237: {
			DataStore.deleteStore();
			result = null;
			break;
		}
		case 1562633074: {
			Music.setMusicVolume(params[0].getNumber());
			result = null;
			break;
		}
		case 1581860386: {
			RenderQueue.queueNumber(params[0].getNumber(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber());
			result = null;
			break;
		}
		case 1581860387: {
			SpriteInfo spriteInfo = (SpriteInfo) params[0].asObject();
			RenderQueue.queueDigits(spriteInfo.getResource(), params[1].getNumber(), spriteInfo.spacing,
					params[2].getNumber(), params[3].getNumber(), params[4].getNumber());
			result = null;
			break;
		}
		case 1601973143: {
			Music.stopMusic();
			result = null;
			break;
		}
		case 1647024290: {
			AnimationPlayer animator = (AnimationPlayer) params[0].asObject();
			animator.setSequence(params[1].getNumber());
			// frameCount is read after setSequence, so the script gets the count for the new
			// sequence.
			value.setNumber(animator.frameCount);
			result = value;
			break;
		}
		case 1675413508: {
			SpriteSheet.load(params[0].getString());
			result = null;
			break;
		}
		case 1681701536: {
			Music.setSoundVolume(params[0].getNumber());
			result = null;
			break;
		}
		case 1714749573: {
			Music.stopSounds();
			result = null;
			break;
		}
		case 1761278759: {
			RenderQueue.queueFillCircle(params[0].getNumber(), params[1].getNumber(), params[2].getNumber());
			result = null;
			break;
		}
		case 1878694584: {
			Music.playSound(params[0].getString(), false);
			result = null;
			break;
		}
		case 1878694585: {
			Music.playSound(params[0].getString(), params[1].isTrue());
			result = null;
			break;
		}
		case 1910893181: {
			// The two-argument scale passes 100 for the third axis.
			RenderQueue.queueScale(params[0].getNumber(), params[1].getNumber(), 100);
			result = null;
			break;
		}
		case 1910893182: {
			RenderQueue.queueScale(params[0].getNumber(), params[1].getNumber(), params[2].getNumber());
			result = null;
			break;
		}
		case 1931033070: {
			KeyState.resetKeys();
			// Clears key and touch state together, so neither keeps a press from before the reset.
			Touch.resetState();
			result = null;
			break;
		}
		case 1945563347: {
			Button2 button = (Button2) params[0].asObject();
			button.release();
			result = null;
			break;
		}
		case 1948522691: {
			value.setString(Music.currentName());
			result = value;
			break;
		}
		case 1949573067: {
			// The script's order matches extractBits: mask, shift, value. Mask 0xF, shift 4 and
			// value 0x5F yield 5.
			value.setNumber(extractBits(params[0].getNumber(), params[1].getNumber(), params[2].getNumber()));
			result = value;
			break;
		}
		case 1969938920: {
			RenderQueue.queueCircle(params[0].getNumber(), params[1].getNumber(), params[2].getNumber());
			result = null;
			break;
		}
		case 2036994156: {
			RenderQueue.queuePushMatrix();
			result = null;
			break;
		}
		case 2058609991: {
			ObjectList poolList = Animation.registry;
			poolList.clear();
			// The button's bounds are copied into the shared registry list, which is returned.
			CommonUtil.appendIntArray(((Button2) params[0].asObject()).getBounds(), poolList);
			value.setArray(poolList);
			result = value;
			break;
		}
		case 2065786574: {
			RenderQueue.queueClear(params[0].getNumber());
			result = null;
			break;
		}
		case 2108175911: {
			Button2 button = (Button2) params[0].asObject();
			button.setOffset(params[1].getNumber(), params[2].getNumber());
			result = null;
			break;
		}
		default: {
			// Any name with no matching case, including a misspelled one, stops the call with
			// error code 2.
			throw new EngineException(2, "Invalid function :" + funcName);
		}
		}
		return result;
	}
	/**
	 * Throws NullPointerException when no interpreter is loaded or it has been disposed; otherwise
	 * returns what runtime.call returns.
	 */
	public final ScriptValue callFunction(String label, ScriptValue[] param){
		if(runtime == null || !runtime.isAlive()){
			throw new NullPointerException();
		}
		return runtime.call(label, param);
	}
	
	/**
	 * Looks up a host property; a missing name gives null.
	 */
	public final String translate(String name){
		return host.getProperty(name);
	}
	
	/**
	 * Pauses a loaded interpreter that is not already paused; it does nothing when runtime is null
	 * or already paused.
	 */
	public final void startRuntime(){
		if(runtime != null && !runtime.isPaused()){
			runtime.pause();
		}
	}
	
	/**
	 * Runs the named custom draw. The pooled entry at command.arg1 must hold a SpriteInfo.
	 * The first form passes the frame in command.arg6 and the second does not.
	 */
	public void drawCustom(AdaEGL11 gl, DrawCommand command){
		// The target must be a String, or the cast throws ClassCastException.
		switch(((String) command.target).hashCode()){
		case -1128444550:{
			// arg6 carries the frame and arg2 to arg5 the four draw numbers; the nine-slice form
			// below passes no frame.
			SpriteSheet.drawFrame(gl,((SpriteInfo) CommonUtil.poolAt(command.arg1).asObject()).getResource(), command.arg6, command.arg2, command.arg3, command.arg4, command.arg5);
			break;
		}
		case -987316338:{
			SpriteSheet.drawNineSlice(gl,((SpriteInfo) CommonUtil.poolAt(command.arg1).asObject()).getResource(), command.arg2, command.arg3, command.arg4, command.arg5);
			break;
		}
		// An unknown draw name stops with error code 3.
		default:throw new EngineException(3, "Don't find customDraw: " + command.target);
		}
	}

	/**
	 * Any live interpreter is disposed before the new one replaces it. frames, stack and registers
	 * are passed to ScriptInterpreter.create along with false, and the script is loaded into the
	 * new instance.
	 */
	public final void loadScript(String script, int frames, int stack, int registers) {
		if (runtime != null && runtime.isAlive()) {
			runtime.dispose();
		}
		runtime = ScriptInterpreter.create(this, frames, stack, registers, false);
		runtime.load(script);
	}

	/**
	 * Resumes only a paused interpreter; any other state is left as it is.
	 */
	public final void resumeRuntime() {
		if (runtime != null && runtime.isPaused()) {
			runtime.resume();
		}
	}

	public final boolean hasResource(String name) {
		return host.openPlatformUrl(name);
	}

	/**
	 * Disposes but keeps the reference, so callFunction afterwards fails on the isAlive check.
	 */
	public final void releaseRuntime() {
		if (runtime != null && runtime.isAlive()) {
			runtime.dispose();
		}
	}

	/**
	 * Writes into the shared value field; null becomes a script null rather than an empty string.
	 */
	public final void setResultString(String element) {
		if (element != null) {
			value.setString(element);
		} else {
			value.setNull();
		}
	}
}
