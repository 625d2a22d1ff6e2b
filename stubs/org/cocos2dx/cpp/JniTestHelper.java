// Stand-in for the game engine's JNI bridge: in the game, sendActivity is a native call into the
// cocos2d-x C++ code that adds items to the player's stock. The engine is not rebuilt here; this
// stand-in only adds each grant to a per-item total that a run can read.
package org.cocos2dx.cpp;

import java.util.HashMap;
import java.util.Map;

public class JniTestHelper
{
	/** item (0 diamonds, 1 heal, 2 shield, 3 magnet, 4 ultimate) -> total granted */
	public static final Map<Integer, Integer> granted = new HashMap<Integer, Integer>();

	public static void sendActivity(int item, int count)
	{
		granted.merge(item, count, Integer::sum);
	}
}
