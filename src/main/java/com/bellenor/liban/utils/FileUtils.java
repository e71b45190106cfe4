/*
 * Persists a group of objects in one file. readObjsFromFile loads them synchronously, or resets
 * them to defaults, and remembers the file; after that, writeObjsToFileAsync serializes them on a
 * single daemon writer thread. Both sides hold the owner's lock while they touch its fields, and
 * repeated write requests merge into one while a write is still queued.
 */
package com.bellenor.liban.utils;

import android.content.Context;

import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FileUtils {
	private static final String TAG = "FileUtils";

	// One thread, so writes happen in the order they were requested
	private static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			final Thread thread = new Thread(r, "FileUtils-write");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * A set of objects stored in one file. The owner reads and writes its fields in readObjects and
	 * writeObjects, which are called holding lock (the monitor of the owner's synchronized methods).
	 */
	public static abstract class FileObjsStaticInfo {
		/**
		 * Shared with the owner, so reading, serializing and setting defaults never overlap with
		 * the owner changing its fields.
		 */
		private final Object lock;
		private final String fileName;
		// Set by readObjsFromFile; guarded by lock
		private File file;
		/**
		 * True from a write request until the writer thread takes its snapshot; any further
		 * request in that time returns at once.
		 */
		private boolean writePending;

		/**
		 * A relative fileName is taken in Context.getFilesDir(), an absolute one as it is.
		 */
		public FileObjsStaticInfo(Object lock, String fileName) {
			this.lock = lock;
			this.fileName = fileName;
		}

		public abstract void setDefaults();

		public abstract void readObjects(ApiDataInput in);

		public abstract void writeObjects(ApiDataOutput out);
	}

	/**
	 * Reads the file now. When it is missing, unreadable or corrupt, setDefaults is called instead.
	 */
	public static void readObjsFromFile(Context context, FileObjsStaticInfo info) {
		synchronized (info.lock) {
			File file = new File(info.fileName);
			// A relative name resolves under getFilesDir(); calling again resolves the name again
			// and replaces the remembered file.
			if (!file.isAbsolute()) file = new File(context.getFilesDir(), info.fileName);
			info.file = file;

			if (!file.exists()) {
				info.setDefaults();
				return;
			}
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				// Any exception from opening or parsing, a short or corrupt file included, leads
				// to the catch below.
				info.readObjects(new ApiDataInput(in));
			}
			catch (Exception e) {
				LogUtils.e(TAG, "readObjsFromFile - cannot read " + file, e);
				// readObjects may have set some fields before it failed, so the defaults replace
				// that partial state.
				info.setDefaults();
			}
			finally {
				closeQuietly(in);
			}
		}
	}

	/**
	 * Writes the objects on a background thread. Requests made before a pending write starts are
	 * served by that one write. readObjsFromFile must have been called before.
	 */
	public static void writeObjsToFileAsync(final FileObjsStaticInfo info) {
		synchronized (info.lock) {
			if (info.file == null) throw new IllegalStateException("writeObjsToFileAsync: readObjsFromFile was not called for " + info.fileName);
			// The queued write has not taken its snapshot yet, so it will include this request's
			// changes.
			if (info.writePending) return;
			info.writePending = true;
		}
		writeExecutor.execute(new Runnable() {
			@Override
			public void run() {
				writeObjsToFile(info);
			}
		});
	}

	private static void writeObjsToFile(FileObjsStaticInfo info) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final File file;
		try {
			// The state is taken under the lock, the file is written outside it
			synchronized (info.lock) {
				// Cleared before the snapshot, so a change made after it starts a new write
				// instead of being skipped.
				info.writePending = false;
				file = info.file;
				final DataOutputStream out = new DataOutputStream(bytes);
				// Only in-memory work happens here, so the owner's synchronized methods never wait
				// on disk I/O.
				info.writeObjects(new ApiDataOutput(out));
				out.flush();
			}
		}
		catch (Exception e) {
			LogUtils.e(TAG, "writeObjsToFile - cannot write " + info.fileName, e);
			return;
		}

		// Via a temp file and rename, so the file is never seen half written
		final File tmpFile = new File(file.getPath() + ".tmp");
		FileOutputStream out = null;
		try {
			final File dir = file.getParentFile();
			if (dir != null && !dir.exists()) dir.mkdirs();
			out = new FileOutputStream(tmpFile);
			bytes.writeTo(out);
			// Forces the bytes to storage before the rename makes them the real file.
			out.getFD().sync();
			out.close();
			out = null;
			// renameTo reports failure by returning false, so that is turned into an exception to
			// reach the cleanup below.
			if (!tmpFile.renameTo(file)) throw new IOException("cannot rename " + tmpFile + " to " + file);
		}
		catch (Exception e) {
			LogUtils.e(TAG, "writeObjsToFile - cannot write " + file, e);
			closeQuietly(out);
			// Removes the partial temp file; the previous file stays as it was.
			tmpFile.delete();
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		}
		catch (IOException e) {
			// nothing to do
		}
	}
}
