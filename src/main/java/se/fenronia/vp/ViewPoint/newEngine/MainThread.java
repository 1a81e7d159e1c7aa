/*
 * Drives a render loop on its own thread: while the running flag is set, each pass locks the
 * surface canvas, calls gameView.update() then gameView.draw() while holding the holder's monitor,
 * posts the canvas, and sleeps off what remains of a frame at a target of 30 fps. running starts
 * false, so setRunning(true) must come before start() or run() returns at once; setRunning(false)
 * ends the loop after the current pass.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class MainThread extends Thread{


    public static Canvas canvas;
    private SurfaceHolder surfaceHolder;
    private GameView gameView;
    private volatile boolean running;
    public double averageFPS;
    private int targetFPS = 30;



        public MainThread(SurfaceHolder surfaceHolder, GameView gameView) {
            super();
            this.surfaceHolder = surfaceHolder;
            this.gameView = gameView;

        }

        public void run() {
            long startTime;
            long timeMillis;
            long waitTime;
            long totalTime = 0;
            int frameCount = 0;
            // Integer division: 1000 / 30 gives 33 ms per frame.
            long targetTime = 1000 / targetFPS;//time per frame in ms

            while (running) {

                startTime = System.nanoTime();
                canvas=null;
                try{
                    canvas = surfaceHolder.lockCanvas();
                    synchronized (surfaceHolder) {
                        this.gameView.update();
                        this.gameView.draw(canvas);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    try {
                        if (canvas != null) surfaceHolder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }//end catch
                }//end finally
                timeMillis = (System.nanoTime() - startTime) / 1000000;
                waitTime = targetTime - timeMillis;

                try {
                    // A frame that took longer than 33 ms makes waitTime negative, so sleep throws
                    // and the empty catch lets the next frame begin straight away.
                    sleep(waitTime);
                } catch (Exception e) {

                }

                totalTime += System.nanoTime() - startTime;
                frameCount++;
                if (frameCount == targetFPS) {
                    // Every 30 frames the mean frame time is turned into a rate, e.g.
                    // 1,000,000,000 ns over 30 frames is 33,333,333 ns, which truncates to 33 ms,
                    // and 1000 / 33 gives 30.
                    averageFPS = 1000 / ((totalTime / frameCount) / 1000000);
                    frameCount = 0;
                    totalTime = 0;
                }
            }

        }

        public void setRunning(boolean isRunning) {
            running = isRunning;
        }

    }
