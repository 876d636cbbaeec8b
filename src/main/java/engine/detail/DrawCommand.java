package engine.detail;

import engine.CommandDispatcher;

/**
 * One pooled render command. RenderQueue fills only the fields its opcode reads, and renderAll
 * replays them.
 */
public final class DrawCommand {
	public int opcode;
	public int arg1;
	public int arg2;
	public int arg3;
	public int arg4;
	public int arg5;
	public int arg6;
	public int arg7;
	public int mode;
	public Object target;
	public CommandDispatcher dispatcher;
}
