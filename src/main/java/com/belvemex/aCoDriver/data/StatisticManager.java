/*
 * Samples memory figures from /proc/meminfo, the system-wide CPU tick counters from /proc/stat and
 * this process's tick counters from /proc/<pid>/stat every ten seconds on a worker thread. Each
 * metric keeps its newest ten samples, newest first. From the second sample on, read turns tick
 * differences into CPU percentages and calls record, which appends a comma-separated line to
 * statistics.txt. start launches the worker, and stop or shutdown end it by interrupting it and
 * clearing the thread reference.
 */
package com.belvemex.aCoDriver.data;

import android.content.Context;

import com.belvemex.aCoDriver.System.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

public class StatisticManager implements IService, Runnable {
	
	private String TAG = getClass().getSimpleName();
	
	/**
	 * Lets the column header be written only before the first recorded line of this instance.
	 */
	private boolean FIRSTTIMERECORD_FLAG = true;
	/**
	 * Cleared after the first line of the first read, so memTotal is parsed only if that line is
	 * MemTotal:.
	 */
	private boolean FIRSTTIMEREAD_FLAG = true;
	
	private File statFile;
	
	private volatile Thread workerThread;
	private BufferedReader readStream;
	private String line;
	private String[] statFields;
	/**
	 * Cumulative tick counts from the previous sample; totalBefore of zero means no earlier sample
	 * exists yet.
	 */
	private long workBefore, workT, totalBefore, workAMBefore;
	
	Vector<String> memFree;
	Vector<String> buffers;
	Vector<String> cached;
	Vector<String> active;
	Vector<String> inactive;
	Vector<String> swapTotal;
	Vector<String> dirty;
	Vector<Float> cPUTotalP;
	Vector<Float> cPUAMP;
	Vector<Float> cPURestP;
	
	int pID;
	int memTotal;
	
	public StatisticManager(Context context) {
		this.memFree = new Vector<String>(10);
		this.buffers = new Vector<String>(10);
		this.cached = new Vector<String>(10);
		this.active = new Vector<String>(10);
		this.inactive = new Vector<String>(10);
		this.swapTotal = new Vector<String>(10);
		this.dirty = new Vector<String>(10);
		this.cPUTotalP = new Vector<Float>(10);
		this.cPUAMP = new Vector<Float>(10);
		this.cPURestP = new Vector<Float>(10);
		pID = android.os.Process.myPid();
		
		// Deleting and recreating gives each instance an empty file; a creation failure is only
		// printed.
		statFile = new File(context.getExternalFilesDir(null), "statistics.txt");
		statFile.delete();
		try {
			statFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void read() {
		try {
			readStream = new BufferedReader(new FileReader("/proc/meminfo"));
			line = readStream.readLine();
			while (line != null) {
				// Trimming to nine before a possible insert at index 0 caps each vector at ten,
				// dropping the oldest entry at the end.
				while (memFree.size() >= 10)
					memFree.remove(memFree.size()-1);
				while (buffers.size() >= 10)
					buffers.remove(buffers.size()-1);
				while (cached.size() >= 10)
					cached.remove(cached.size()-1);
				while (active.size() >= 10)
					active.remove(active.size()-1);
				while (inactive.size() >= 10)
					inactive.remove(inactive.size()-1);
				while (swapTotal.size() >= 10)
					swapTotal.remove(swapTotal.size()-1);
				while (dirty.size() >= 10)
					dirty.remove(dirty.size()-1);
				while (cPUTotalP.size() >= 10)
					cPUTotalP.remove(cPUTotalP.size()-1);
				while (cPUAMP.size() >= 10)
					cPUAMP.remove(cPUAMP.size()-1);
				while (cPURestP.size() >= 10)
					cPURestP.remove(cPURestP.size()-1);
				
				if(FIRSTTIMEREAD_FLAG && line.startsWith("MemTotal:"))
					memTotal = Integer.parseInt(line.split("[ ]+", 3)[1]);
				FIRSTTIMEREAD_FLAG = false;
				if(line.startsWith("MemFree:"))
					memFree.add(0, line.split("[ ]+", 3)[1]);
				if(line.startsWith("Buffers:"))
					buffers.add(0, line.split("[ ]+", 3)[1]);
				if(line.startsWith("Cached:"))
					cached.add(0, line.split("[ ]+", 3)[1]);
				if(line.startsWith("Active:"))
					active.add(0, line.split("[ ]+", 3)[1]);
				if(line.startsWith("Inactive:"))
					inactive.add(0, line.split("[ ]+", 3)[1]);
				if(line.startsWith("SwapTotal:"))
					swapTotal.add(0, line.split("[ ]+", 3)[1]);
				if(line.startsWith("Dirty:"))
					dirty.add(0, line.split("[ ]+", 3)[1]);
				line = readStream.readLine();
			}
			
			readStream.close();
			readStream = new BufferedReader(new FileReader("/proc/stat"));
			// The first line is the aggregate cpu line: index 1 to 7 are user, nice, system, idle,
			// iowait, irq and softirq; work sums the first three and total adds the other four.
			statFields = readStream.readLine().split("[ ]+", 9);
			
			long work = Long.parseLong(statFields[1]) + Long.parseLong(statFields[2]) + Long.parseLong(statFields[3]);
			long total = work + Long.parseLong(statFields[4]) + Long.parseLong(statFields[5]) + Long.parseLong(statFields[6]) + Long.parseLong(statFields[7]);
			
			readStream.close();
			readStream = new BufferedReader(new FileReader("/proc/" + pID + "/stat"));
			// Index 13 to 16 are this process's utime, stime, cutime and cstime; the limit of 18
			// leaves later fields unsplit in index 17.
			statFields = readStream.readLine().split("[ ]+", 18);
			
			long workAM = Long.parseLong(statFields[13]) + Long.parseLong(statFields[14]) + Long.parseLong(statFields[15]) + Long.parseLong(statFields[16]);
			
			if (totalBefore != 0) {
				workT = work - workBefore;
				long totalT = total - totalBefore;
				long workAMT = workAM - workAMBefore;
				
				// Example: work rising by 300, total by 1000 and own ticks by 50 gives 30 %, 5 %
				// and 25 %.
				cPUTotalP.add(0, (float)(workT * 100) / totalT);
				cPUAMP.add(0, (float)(workAMT * 100) / totalT);
				cPURestP.add(0, (float)((workT - workAMT) * 100) / totalT);
				
				record();
			}
			workBefore = work;
			totalBefore = total;
			workAMBefore = workAM;
			
	        readStream.close();
		} catch(Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (readStream != null)
					readStream.close();
			} catch (IOException e) {
			}
		}
	}
	
	private void record() {
		OutputStreamWriter writer = null;
		
		try {
			// Opens in append mode so each sample adds a line.
			writer = new OutputStreamWriter(new FileOutputStream(statFile, true));
		} catch (FileNotFoundException e1) {
			// This sample is not recorded; the next one tries again.
			Log.w(TAG, "Performance service: cannot open " + statFile + ": " + e1.getMessage());
			return;
		}
		
		Log.i(TAG, "Performance service: Record data.");
		
		// Uses the newest entry at index 0 of each vector, in the same order as the header
		// columns.
		String perfoLine = "[PERFORMANCE_V] " + memTotal + "," + memFree.firstElement() + "," + buffers.firstElement() + "," + cached.firstElement() + "," + active.firstElement() + "," + inactive.firstElement() + "," + swapTotal.firstElement() + "," + dirty.firstElement() + "," + String.valueOf(cPUTotalP.firstElement()) + "," + String.valueOf(cPUAMP.firstElement()) + "," + String.valueOf(cPURestP.firstElement()) + "\n";
		
		if (FIRSTTIMERECORD_FLAG) {
			String header = "[PERFORMANCE] MemTotal (kB), MemFree (kB), Buffers (kB), Cached (kB), Active (kB), Inactive (kB), SwapTotal (kB), Dirty (kB), CPUTotal (%), CPUsdkTester (%), CPURest (%)\n";
			FIRSTTIMERECORD_FLAG = false;
			
			try {
				writer.write(header);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			writer.write(perfoLine);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void start() {
		this.workerThread = new Thread(this, "StatisticManager");
		this.workerThread.start();
	}

	@Override
	public void stop() {
		// Clearing the reference also ends the loop in run even when the interrupt arrives outside
		// the sleep.
		if (this.workerThread != null)
			this.workerThread.interrupt();
		this.workerThread = null;
	}

	@Override
	public void shutdown() {
		this.stop();
	}

	@Override
	public void run() {
		// Comparing with the current thread lets a later start or stop retire an older worker.
		while(this.workerThread == Thread.currentThread()) {
			this.read();
			try {
				// A ten second sampling interval; an interrupt during the sleep ends the loop at
				// once.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

}
