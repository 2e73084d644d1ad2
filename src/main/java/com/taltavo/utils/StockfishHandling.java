/*
 * Runs a bundled chess engine binary as a child process, speaking UCI text over its stdin and
 * stdout. copyStockfishEngine first copies the asset into the cache directory and marks it
 * executable; getEvalScore then starts a fresh process per call, sends position, strength and
 * search commands, reads until the bestmove line, and quits. Each startEngine overwrites the
 * shared process, reader and writer fields, so one evaluation has to finish before the next
 * starts.
 */
package com.taltavo.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

public class StockfishHandling {

    private static StockfishHandling instance = new StockfishHandling();

    private Process stockfishProcess;
    private BufferedReader stockfishReader;
    private PrintWriter stockfishWriter;

    private StockfishHandling() {  }

    public static StockfishHandling getInstance() { return instance; }

    public void copyStockfishEngine() {
        try {
            InputStream is = NativeData.getActivity().getAssets().open("stockfish");
            final File f = new File(NativeData.getActivity().getCacheDir(), "stockfish");
            final FileOutputStream os = new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int count = 0;
            // Any existing file of that name is overwritten; the loop ends when read returns -1.
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
            os.close();
            is.close();
            f.setExecutable(true);
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    public void startEngine(String engineLocation) {
        try {
            stockfishProcess = Runtime.getRuntime().exec(engineLocation);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        stockfishReader = new BufferedReader(new InputStreamReader(stockfishProcess.getInputStream()));
        stockfishWriter = new PrintWriter(new OutputStreamWriter(stockfishProcess.getOutputStream()));

        try {
            // The replies to uci and isready are not read here; they stay in the stream and
            // getEvalScore's loop skips them.
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (InterruptedException e) { throw new RuntimeException(e); }

        sendCommand("uci");
        sendCommand("isready");
    }

    public void sendCommand(String command)
    {
        stockfishWriter.println(command);
        stockfishWriter.flush();
    }

    public String getOutput() {
        try {
            return stockfishReader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void stopEngine() {
        sendCommand("quit");
        try {
            stockfishProcess.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        stockfishProcess.destroy();
    }

    public String getStockfishEngineLocation() {   return new File(NativeData.getActivity().getCacheDir(), "stockfish").getAbsolutePath();    }

    public String getEvalScore(String fen,String history,int rating) {

        //Read the StockFish Engine Location
        String evalOutput = "";
        startEngine( getStockfishEngineLocation() );

        // history follows "moves", so history "e2e4 e7e5" sends "... moves e2e4 e7e5".
        sendCommand("position fen "+fen+" moves "+history);
        sendCommand("setoption name UCI_LimitStrength value true");
        sendCommand("setoption name UCI_Elo value "+rating);
        sendCommand("go depth 10");
        while(true)
        {
            evalOutput = getOutput();
            // A null line means the engine's output ended, so an empty result is returned.
            if(evalOutput == null)
            {
                evalOutput = "";
                break;
            }

            if(evalOutput.startsWith("bestmove"))
            {
                // For "bestmove e2e4 ponder e7e5" the second token, "e2e4", is returned.
                evalOutput = evalOutput.split(" ")[1];
                break;
            }
        }

        // waitFor blocks until the process exits after quit, then destroy releases it.
        stopEngine();

        return evalOutput;
    }


}
