/*
 * Immutable generic pair made by tuple(a, b) and read with _1 and _2; either part may be null.
 */
package com.quaralix.linkshop.common;

/**
 * Small immutable value pairs.
 */
public class Tuple {

	public static <A, B> Tuple2<A, B> tuple(A a, B b) {
		return new Tuple2<A, B>(a, b);
	}

	public static class Tuple2<A, B> {
		private final A a;
		private final B b;

		public Tuple2(A a, B b) {
			this.a = a;
			this.b = b;
		}

		public A _1() {
			return a;
		}

		public B _2() {
			return b;
		}
	}
}
