/*
 * Holds a visible time range as fractions of the whole duration, 0 to 1 by default. Serialization
 * writes a version int then start and end, and reading skips the version.
 */
package com.quavovik.pocketvideo.sticker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DPRelativeRange implements Serializable {
	private static final long serialVersionUID = 1L;
	public float start = 0.0f;
	public float end = 1.0f;

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readInt(); //version
		start = in.readFloat();
		end = in.readFloat();
	}

	/**
	 * Must write in the same order readObject reads.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(1); //version
		out.writeFloat(start);
		out.writeFloat(end);
	}

	public void setRange(float start, float end) {
		this.start = start;
		this.end = end;
	}
}
