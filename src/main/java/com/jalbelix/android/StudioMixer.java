/*
 * Mixes a project's tracks into interleaved stereo float blocks, either streaming them to an
 * AudioTrack on a background thread or writing them to a 16-bit WAV file. Playback, pause and seek
 * share the volatile playing, position and playbackSerial fields. Each play takes a new serial,
 * and any thread whose serial no longer matches stops touching shared state. Renderer holds one
 * reader, stock DSP and plugin chain per track, built in track order, and runs per-track
 * processing and then the master chain for each block.
 */
package com.jalbelix.android;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

final class StudioMixer {
    /**
     * BLOCK counts frames; buffers hold BLOCK*2 floats because samples are interleaved left/right.
     */
    static final int RATE = 44_100, BLOCK = 1024;
    private AudioTrack output; private Thread thread; volatile boolean playing=false; volatile double position=0; private volatile long playbackSerial; Runnable completed; Consumer<Exception> error;

    void play(StudioProject project) throws Exception {
        synchronized(this){
            // Stopping first means at most one audio thread is current; an empty project leaves
            // nothing playing.
            pause(); if(project.tracks.isEmpty()) return;
            double length=project.duration(); if(position>=length) position=0;
            // generation identifies this playback; pause or a later play bumps the serial so this
            // thread quits.
            long from=(long)(position*RATE); long generation=++playbackSerial;
            // The stream buffer is at least 8192 bytes even if the device minimum is smaller.
            int min=Math.max(8192,AudioTrack.getMinBufferSize(RATE,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_FLOAT));
            AudioTrack track=output=new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setEncoding(AudioFormat.ENCODING_PCM_FLOAT).build())
                .setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(min).build();
            playing=true;
            thread=new Thread(()->{
                long total=(long)(length*RATE);
                // The renderer opens on the audio thread; if playback was superseded meanwhile it
                // returns, and finally still releases the track.
                try { try(Renderer renderer=new Renderer(project,null)){ if(generation!=playbackSerial) return; track.play(); float[] block=new float[BLOCK*2]; long frame=from;
                    // write counts floats, so frames advance by written/2. position is the start
                    // time plus the unsigned 32-bit playback head, capped at length, and is
                    // updated only while this generation is current.
                    while(playing&&generation==playbackSerial&&frame<total){int frames=(int)Math.min(BLOCK,total-frame); renderer.render(block,frame,frames); int written=0; while(playing&&generation==playbackSerial&&written<frames*2){int n=track.write(block,written,frames*2-written,AudioTrack.WRITE_BLOCKING); if(n<0) throw new IOException("Audio output failed: "+n); written+=n;} frame+=written/2; if(generation==playbackSerial){position=Math.min(length,from/(double)RATE+(track.getPlaybackHeadPosition()&0xffffffffL)/(double)RATE);} }
                    while(playing&&generation==playbackSerial&&(track.getPlaybackHeadPosition()&0xffffffffL)<total-from) Thread.sleep(10);
                    if(playing&&generation==playbackSerial){playing=false;position=length; Runnable completed=this.completed; if(completed!=null)completed.run();}
                  }
                } catch(Exception e){if(generation==playbackSerial){playing=false; Consumer<Exception> error=this.error; if(error!=null)error.accept(e);} } finally { try{track.release();}catch(Exception ignored){} }
            },"Kickin-audio-mix"); thread.start();
        }
    }
    /**
     * Skips joining when called from the audio thread itself, such as from the completed or error
     * callback, which would otherwise wait on its own thread.
     */
    synchronized void pause(){playing=false;playbackSerial++; if(output!=null){try{output.pause();output.flush();}catch(Exception ignored){}} if(thread!=null&&Thread.currentThread()!=thread)try{thread.join(100);}catch(InterruptedException e){Thread.currentThread().interrupt();} output=null; thread=null;}
    /**
     * Clamps the target to the project length and resumes only if playback was running.
     */
    void seek(double seconds,StudioProject project)throws Exception{boolean was=playing;pause();position=Math.max(0,Math.min(project.duration(),seconds));if(was)play(project);}
    static File export(StudioProject project,StudioProject.Track only,File file) throws Exception {
        // Rendering goes to a ".part" file renamed at the end, so the target only appears once
        // complete; e.g. 2.5 s gives 110250 frames, 107 full blocks plus one of 682.
        long frames=(long)(project.duration()*RATE); File part=new File(file+".part");
        // Interrupting the thread cancels between blocks. Samples are clamped to ±1, scaled by
        // 32767 and written little-endian, 4 bytes per stereo frame.
        try(Renderer renderer=new Renderer(project,only); RandomAccessFile out=new RandomAccessFile(part,"rw")){out.setLength(0);PcmAudio.wavHeader(out,frames,RATE);float[] block=new float[BLOCK*2];ByteBuffer bytes=ByteBuffer.allocate(BLOCK*4).order(ByteOrder.LITTLE_ENDIAN);for(long f=0;f<frames;f+=BLOCK){if(Thread.currentThread().isInterrupted())throw new IOException("Export cancelled");int count=(int)Math.min(BLOCK,frames-f);renderer.render(block,f,count);bytes.clear();for(int i=0;i<count*2;i++)bytes.putShort((short)(Math.max(-1,Math.min(1,block[i]))*32767));out.write(bytes.array(),0,count*4);}}
        catch(Exception e){part.delete();throw e;}
        if(!part.renameTo(file)){throw new IOException("Could not save export");}
        return file;
    }

    static final class Renderer implements AutoCloseable{
        /**
         * readers, effects and plugins run parallel to tracks by index; tracks is a copy, so later
         * list edits don't shift that mapping during a render.
         */
        final StudioProject project; final StudioProject.Track only; final ArrayList<PcmAudio.Reader> readers=new ArrayList<>(); final ArrayList<StudioDsp> effects=new ArrayList<>(); final ArrayList<AndroidPlugins.Chain> plugins=new ArrayList<>(); final StudioDsp master=new StudioDsp(RATE); final float[] lane=new float[BLOCK*2]; final ArrayList<StudioProject.Track> tracks; AndroidPlugins.Chain masterPlugins;
        /**
         * Tracks other than the selected one, or with effects bypassed, get a chain over a new
         * PluginRack instead of their own plugins; a failure part-way closes whatever was opened.
         */
        Renderer(StudioProject p,StudioProject.Track o)throws Exception{project=p;only=o;tracks=new ArrayList<>(p.tracks);try{for(StudioProject.Track t:tracks){readers.add(new PcmAudio.Reader(t.audio));effects.add(new StudioDsp(RATE));var effectRack=(only!=null&&t!=only)||t.fx.bypass?new PluginRack():t.fx.plugins;plugins.add(new AndroidPlugins.Chain(effectRack));}
            // Master plugins apply only to a full mix whose master is not bypassed.
            var masterRack=only==null&&!p.master.bypass?p.master.plugins:new PluginRack();masterPlugins=new AndroidPlugins.Chain(masterRack);
        }catch(Exception e){close();throw e;}}
        /**
         * Skips the recording target, non-selected tracks in single-track mode, and otherwise
         * muted tracks or non-soloed ones when any solo is set. Gain is 10^(dB/20), e.g. −6 dB ≈
         * 0.501. The master stage runs only for a full mix.
         */
        void render(float[]out,long frame,int frames)throws IOException{Arrays.fill(out,0f);boolean anySolo=false;for(StudioProject.Track t:tracks)anySolo|=t.solo;for(int n=0;n<tracks.size();n++){StudioProject.Track t=tracks.get(n);if(t.id.equals(project.recordingTarget)||only!=null&&t!=only||only==null&&(t.mute||(anySolo&&!t.solo)))continue;readers.get(n).read(lane,frame,frames,RATE,t.offset);effects.get(n).applyStock(lane,frames,t.fx);if(!t.fx.bypass)plugins.get(n).process(lane,frames);StudioDsp.limit(lane,frames,t.fx);float gain=(float)Math.pow(10,t.db/20f);for(int i=0;i<frames*2;i++)out[i]+=lane[i]*gain;}if(only==null){master.applyStock(out,frames,project.master);if(!project.master.bypass)masterPlugins.process(out,frames);StudioDsp.limit(out,frames,project.master);}}
        /**
         * Reader close errors are swallowed so every reader still gets closed.
         */
        @Override public void close(){for(AndroidPlugins.Chain c:plugins)c.close();if(masterPlugins!=null)masterPlugins.close();for(PcmAudio.Reader r:readers){try{r.close();}catch(Exception ignored){}}}
    }
}
