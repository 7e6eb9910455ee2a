package com.solroto.jpeventqueue;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Events from the plug-ins to the engine, which takes them out with pop() in the order they were
 * pushed and hands each to the script by name. Any thread may push.
 */
public class jpEventQueue {

	public static class jpEvent {
		public final String sName;
		public final jpAIVariableWrapper[] aArgs;

		jpEvent(String sName, jpAIVariableWrapper[] aArgs) {
			this.sName = sName;
			this.aArgs = aArgs;
		}
	}

	private static final ConcurrentLinkedQueue<jpEvent> events = new ConcurrentLinkedQueue<jpEvent>();

	public static void push(String sName, jpAIVariableWrapper... aArgs) {
		events.add(new jpEvent(sName, aArgs));
	}

	public static void push(String sName, String sArg, jpAIVariableWrapper... aArgs) {
		jpAIVariableWrapper[] aAll = new jpAIVariableWrapper[aArgs.length + 1];
		aAll[0] = new jpAIVariableWrapper(sArg);
		System.arraycopy(aArgs, 0, aAll, 1, aArgs.length);
		push(sName, aAll);
	}

	/**
	 * The oldest event not yet taken, or null when there is none.
	 */
	public static jpEvent pop() {
		return events.poll();
	}
}
