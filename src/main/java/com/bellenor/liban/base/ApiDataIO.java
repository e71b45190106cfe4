/*
 * Serializes objects as a flat sequence of values with no tags, so a value can be read back only
 * by calling the readers in the same order the writers were called. Each of ApiDataInput and
 * ApiDataOutput wraps either a Parcel or a DataInput/DataOutput: one field is null, and every
 * method branches on whether the Parcel is set. Stream I/O failures are rethrown unchecked as
 * IllegalStateException. Nested objects go out through their save() and come back through an
 * ApiCreator, optionally after a presence flag or a class name.
 */
package com.bellenor.liban.base;

import android.os.Parcel;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.IApiParcelable;
import com.google.common.collect.ImmutableList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Reader and writer of IApiParcelable state, over a Parcel or over a file stream. Both backends
 * store the same sequence of values; everything but int, long, boolean and String is composed
 * from those.
 */
public class ApiDataIO {
	/**
	 * Fixed charset, so stream strings read the same on every device.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static class ApiDataInput {
		/**
		 * Exactly one of parcel and stream is non-null, depending on the constructor used.
		 */
		private final Parcel parcel;
		private final DataInput stream;

		public ApiDataInput(Parcel parcel) {
			this.parcel = parcel;
			this.stream = null;
		}

		public ApiDataInput(DataInput stream) {
			this.parcel = null;
			this.stream = stream;
		}

		public int readInt() {
			if (parcel != null) return parcel.readInt();
			try {
				// Running out of data throws EOFException, an IOException, which surfaces here as
				// IllegalStateException.
				return stream.readInt();
			}
			catch (IOException e) {
				throw new IllegalStateException("ApiDataInput: read failed", e);
			}
		}

		public long readLong() {
			if (parcel != null) return parcel.readLong();
			try {
				return stream.readLong();
			}
			catch (IOException e) {
				throw new IllegalStateException("ApiDataInput: read failed", e);
			}
		}

		public boolean readBoolean() {
			// Any non-zero int counts as true, matching the 1 and 0 of write(boolean).
			return readInt() != 0;
		}

		/**
		 * May return null, when null was written.
		 */
		public String readString() {
			if (parcel != null) return parcel.readString();
			// In a stream a string is its UTF-8 length (-1 for null) and bytes
			final int length = readInt();
			if (length < 0) return null;
			// Example: "hé" arrives as length 3 followed by its 3 UTF-8 bytes; length 0 yields an
			// empty string.
			final byte[] bytes = new byte[length];
			try {
				stream.readFully(bytes);
			}
			catch (IOException e) {
				throw new IllegalStateException("ApiDataInput: read failed", e);
			}
			return new String(bytes, UTF_8);
		}

		public String readOptString() {
			return readString();
		}

		/**
		 * The zone is restored too, so the value equals the written one.
		 */
		public DateTime readDateTime() {
			// The zone id comes first because write(DateTime) writes it before the millis.
			final DateTimeZone zone = DateTimeZone.forID(readString());
			return new DateTime(readLong(), zone);
		}

		public DateMidnight readDateMidnight() {
			final DateTimeZone zone = DateTimeZone.forID(readString());
			// Same order as readDateTime: zone id, then millis.
			return new DateMidnight(readLong(), zone);
		}

		public ImmutableList<String> readStrings() {
			// Count, then that many strings. A null element makes ImmutableList's builder throw,
			// so elements must be non-null.
			final int size = readInt();
			final ImmutableList.Builder<String> builder = ImmutableList.builder();
			for (int i = 0; i < size; i++) builder.add(readString());
			return builder.build();
		}

		/**
		 * Returns null when null was written.
		 */
		public <T> T readObject(ApiCreator<T> creator) {
			// The presence flag written by write(IApiParcelable, int) comes first.
			return readBoolean() ? creator.create(this) : null;
		}

		public <T> T readOptObject(ApiCreator<T> creator) {
			return readObject(creator);
		}

		public <T> ImmutableList<T> readImmutableList(ApiCreator<T> creator) {
			// No per-element presence flag, matching write(List, int).
			final int size = readInt();
			final ImmutableList.Builder<T> builder = ImmutableList.builder();
			for (int i = 0; i < size; i++) builder.add(creator.create(this));
			return builder.build();
		}

		/**
		 * Reads the class name written by writeWithName and creates the object through that
		 * class's static CREATOR.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IApiParcelable> T readParcelableWithName() {
			final String className = readString();
			final ApiCreator<?> creator;
			try {
				// Initializing the class makes sure its static CREATOR is set; the class is loaded
				// through this library's class loader.
				final Class<?> cls = Class.forName(className, true, ApiDataIO.class.getClassLoader());
				final Field field = cls.getField("CREATOR");
				// the class itself may be private
				field.setAccessible(true);
				// The static field is read with a null receiver. A CREATOR that is not an
				// ApiCreator fails the cast and is reported like a missing one.
				creator = (ApiCreator<?>)field.get(null);
			}
			catch (Exception e) {
				throw new IllegalStateException("ApiDataInput: cannot get CREATOR of " + className, e);
			}
			return (T)creator.create(this);
		}

		public <T extends IApiParcelable> T readOptParcelableWithName() {
			// Presence flag first, then the class name and state, as written by writeOptWithName.
			return readBoolean() ? this.<T>readParcelableWithName() : null;
		}
	}

	public static class ApiDataOutput {
		/**
		 * Exactly one of parcel and stream is non-null.
		 */
		private final Parcel parcel;
		private final DataOutput stream;

		public ApiDataOutput(Parcel parcel) {
			this.parcel = parcel;
			this.stream = null;
		}

		public ApiDataOutput(DataOutput stream) {
			this.parcel = null;
			this.stream = stream;
		}

		public void write(int v) {
			if (parcel != null) {
				parcel.writeInt(v);
				return;
			}
			try {
				stream.writeInt(v);
			}
			catch (IOException e) {
				throw new IllegalStateException("ApiDataOutput: write failed", e);
			}
		}

		public void write(long v) {
			if (parcel != null) {
				parcel.writeLong(v);
				return;
			}
			try {
				stream.writeLong(v);
			}
			catch (IOException e) {
				throw new IllegalStateException("ApiDataOutput: write failed", e);
			}
		}

		public void write(boolean v) {
			// Always 1 or 0, read back by readBoolean.
			write(v ? 1 : 0);
		}

		/**
		 * v may be null.
		 */
		public void write(String v) {
			if (parcel != null) {
				// The Parcel has its own null marker; the length encoding below applies to streams
				// only.
				parcel.writeString(v);
				return;
			}
			if (v == null) {
				write(-1);
				return;
			}
			// The length is in bytes, not chars: "hé" is 2 chars but 3 bytes.
			final byte[] bytes = v.getBytes(UTF_8);
			write(bytes.length);
			try {
				stream.write(bytes);
			}
			catch (IOException e) {
				throw new IllegalStateException("ApiDataOutput: write failed", e);
			}
		}

		public void writeOpt(String v) {
			write(v);
		}

		/**
		 * Zone id and millis, so the read value equals this one.
		 */
		public void write(DateTime v) {
			// Zone id first, then millis, the order readDateTime reads them in.
			write(v.getZone().getID());
			write(v.getMillis());
		}

		public void write(DateMidnight v) {
			write(v.getZone().getID());
			write(v.getMillis());
		}

		public void writeStrings(List<String> v) {
			write(v.size());
			for (String s : v) write(s);
		}

		/**
		 * A presence flag and the object's state; v may be null.
		 */
		public void write(IApiParcelable v, int flags) {
			// Flag read by readObject to decide whether create() is called.
			write(v != null);
			if (v != null) v.save(this, flags);
		}

		public void writeOpt(IApiParcelable v, int flags) {
			write(v, flags);
		}

		/**
		 * The count and the elements' state (no nulls).
		 */
		public void write(List<? extends IApiParcelable> v, int flags) {
			// The count tells readImmutableList how many creates to run.
			write(v.size());
			for (IApiParcelable it : v) it.save(this, flags);
		}

		/**
		 * The concrete class name and the object's state, for fields typed by an interface.
		 */
		public void writeWithName(IApiParcelable v, int flags) {
			// The runtime class name is what readParcelableWithName loads, so the class must keep
			// its name and have a public static CREATOR field, which getField requires.
			write(v.getClass().getName());
			v.save(this, flags);
		}

		public void writeOptWithName(IApiParcelable v, int flags) {
			// Flag read by readOptParcelableWithName.
			write(v != null);
			if (v != null) writeWithName(v, flags);
		}
	}
}
