/*
 * Before each test the activity is built, and the engine binary is copied out of the app's assets
 * to the path that getStockfishEngineLocation reports. The tests check that copy, then ask for
 * moves in positions that leave one legal reply. Last, they replace the engine with a script that
 * never answers with a best move, to check the empty result.
 */
package com.taltavo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltavo.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine from the app's assets, installed and asked for moves. */
@RunWith(RobolectricTestRunner.class)
public class StockfishHandlingTest
{
	@Before
	public void start()
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		NativeUtility.copyStockfishEngine();
	}

	@Test
	public void installCopiesTheEngineAssetAsAnExecutable()
	{
		File engine = new File(NativeUtility.getStockfishEngineLocation());
		assertTrue(engine.canExecute());
		// The copy must match the size of the build's asset file, so a short copy fails here.
		assertEquals(new File("target/assets/stockfish").length(), engine.length());
	}

	@Test
	public void engineMovePlaysTheGivenPositionAfterTheGivenMoves()
	{
		// Each position has one legal move only, so the strength cannot change the answer.
		assertEquals("g1h2", NativeUtility.getEvalScore("7k/8/8/8/8/8/7r/r5K1 w - - 0 1", "", 1500));
		// After the given move a1a8 gives check, h8g7 is Black's only legal reply.
		assertEquals("h8g7", NativeUtility.getEvalScore("7k/7p/8/8/8/8/8/R3K3 w - - 0 1", "a1a8", 2000));
	}

	@Test
	public void engineMoveIsEmptyWhenTheEngineEndsBeforeABestMove() throws Exception
	{
		File engine = new File(NativeUtility.getStockfishEngineLocation());
		// Overwriting the file that is already there keeps its execute permission. The script
		// prints one info line and exits without a bestmove line, so the result is an empty
		// string.
		Files.writeString(engine.toPath(), "#!/bin/sh\necho 'info string no move'\n");
		assertEquals("", NativeUtility.getEvalScore("7k/8/8/8/8/8/7r/r5K1 w - - 0 1", "", 1500));
	}
}
