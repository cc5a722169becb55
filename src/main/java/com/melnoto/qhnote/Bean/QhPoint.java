/*
 * A point with public X, Y and P floats.
 */
package com.melnoto.qhnote.Bean;

public class QhPoint extends QhObject {
	public float X;

	public float Y;
	public float P;

	public QhPoint() {
	}

	public QhPoint(float x, float y, float p) {
		this.X = x;
		this.Y = y;
		this.P = p;
	}

	/**
	 * Euclidean distance over X and Y only; P is not used.
	 */
	public double distance(QhPoint p2) {
		return Math.sqrt((X - p2.X) * (X - p2.X) + (Y - p2.Y) * (Y - p2.Y));
	}

	@Override
	public String toString() {
		return "(" + X + "," + Y + "," + P + ")";
	}
}
