package net.bradalin.android.foundation.util;

/**
 * A value that is either a Left or a Right. either() applies the function that matches the side
 * the value is on.
 */
public abstract class Either<L, R> {

	public interface Map<A, B> {
		B apply(A a);
	}

	private Either() {
	}

	public abstract <T> T either(Map<L, T> left, Map<R, T> right);

	public static final class Left<L, R> extends Either<L, R> {
		private final L value;

		public Left(L value) {
			this.value = value;
		}

		@Override
		public <T> T either(Map<L, T> left, Map<R, T> right) {
			return left.apply(value);
		}
	}

	public static final class Right<L, R> extends Either<L, R> {
		private final R value;

		public Right(R value) {
			this.value = value;
		}

		@Override
		public <T> T either(Map<L, T> left, Map<R, T> right) {
			return right.apply(value);
		}
	}

}
