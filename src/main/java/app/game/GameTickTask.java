/*
 * Timer job that sleeps 50 ms on each run. It then resumes or pauses the game according to
 * GameMidlet.suspended and GameBase.shownCount. When the game is running, it measures the frame
 * time and drives events, sound and one game.update call.
 */
package app.game;

import java.util.TimerTask;

final class GameTickTask extends TimerTask {
	private final GameMidlet game;

	GameTickTask(GameMidlet game) {
		this.game = game;
	}

	public final void run() {
		try {
			Thread.yield();
			Thread.sleep(50L);
			Thread.yield();
		} catch (Exception e) {
		}

		if (GameBase.shownCount > 0) {
			if (GameMidlet.suspended) {
				game.onResume();
			}
		}

		if (GameMidlet.suspended) {
			GameMidlet.startTime = System.currentTimeMillis();
		} else if (GameBase.shownCount == 0) {
			game.onPause();
		} else {
			long now = System.currentTimeMillis();

			// After a flush the timer restarts from now, so this frame's delay comes out as 0 and
			// is clamped up to 10.
			if (GameMidlet.flushing) {
				GameMidlet.flushing = false;
				GameMidlet.startTime = now;
			}

			GameMidlet.frameDelay = (int) (now - GameMidlet.startTime);
			GameMidlet.startTime = now;

			// Clamp the frame time to 10..100 ms
			GameMidlet.frameDelay = GameMidlet.frameDelay < 10 ? 10
					: GameMidlet.frameDelay > 100 ? 100 : GameMidlet.frameDelay;
			// For example, a clamped 50 ms delay gives 3300.
			GameMidlet.frameTimeFixed = GameMidlet.frameDelay * 66;
			if (GameBase.paused) {
				GameMidlet.frameDelay = 0;
				GameMidlet.frameTimeFixed = 0;
			}

			GameBase.processEvents();
			SoundManager.update();

			try {
				game.update();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
