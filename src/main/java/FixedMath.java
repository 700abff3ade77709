/** Fixed-point arithmetic with six decimal places (1.0 == 1000000). */
public final class FixedMath {

	/**
	 * Five multiplications by 10 leave this at 100000, one tenth of the 1.0 unit; fixedDiv divides
	 * by it, or by it over 100, to drop decimal digits.
	 */
	private static int scaleFactor = 1;

	static {
		for ( int i = 0; i < 5; i++ )
			scaleFactor *= 10;
	}

	/**
	 * Dividing by exactly 1.0 returns a unchanged. If either value has a fraction, trailing zeros
	 * shared by both are cut first: 3.0 / 1.5 reduces 3000000 and 1500000 to 30 and 15, giving 30
	 * * 1000000 / 15 = 2000000.
	 */
	public static final long fixedDiv( long a, long b ) {
		long ma = a, mb = b;
		if ( b == 1000000 ) return a;
		if ( fractionPart( ma ) != 0 || fractionPart( mb ) != 0 ) {
			while ( ma % 10 == 0 && mb % 10 == 0 ) {
				ma /= 10;
				mb /= 10;
			}
			// Cutting both by the same power of ten keeps their ratio while shrinking ma before it
			// is multiplied by 1000000.
			if ( Math.abs( integerPart( ma ) ) > 100000
				&& Math.abs( integerPart( mb ) ) > 100 ) {
				ma /= scaleFactor;
				mb /= scaleFactor;
			} else if ( Math.abs( integerPart( ma ) ) > 100000
				&& Math.abs( integerPart( mb ) ) > 1 ) {
				ma /= ( scaleFactor / 100 );
				mb /= ( scaleFactor / 100 );
			} else if ( Math.abs( Math.abs( ma ) - Math.abs( mb ) )
				>= 999998999900L ) {
				throw ( new ArithmeticException( "Overflow" ) );
			}
		} else {
			// Whole values become plain integers, so the quotient truncates: 1.0 / 3.0 gives 1 *
			// 1000000 / 3 = 333333.
			ma /= 1000000;
			mb /= 1000000;
		}
		return ( ma * 1000000 / mb );
	}

	/**
	 * Walks b's six fraction digits from the lowest, adding a times each and dividing by 10 per
	 * step, then adds a times b's whole part; b's sign is applied last. For 3.0 * 2.5 only the
	 * digit 5 counts, giving 1500000 + 6000000 = 7500000.
	 */
	public static final long fixedMul( long a, long b ) {
		final int bIntPart = (int) ( b / 1000000 );
		final int bfracPart = (int) Math.abs( b - ( bIntPart * 1000000L ) );
		long sum = 0;
		int d = 1;
		long digit;
		final int neg = ( ( b < 0 ) ? 1 : 0 );
		if ( bfracPart != 0 ) {
			for ( int i = 1; i < 7; i++ ) {
				digit = ( ( bfracPart / d ) % 10 );
				d *= 10;
				sum = sum + a * digit;
				sum /= 10;
			}
		}
		sum = sum + a * Math.abs( bIntPart );

		if ( neg != 0 )
			return ( -sum );
		else
			return ( sum );
	}

	/**
	 * Truncates toward zero: -2.5 gives -2.
	 */
	public static final int integerPart( long a ) {
		return ( (int) ( a / 1000000 ) );
	}

	/**
	 * Unsigned: -2.5 gives 500000.
	 */
	public static final int fractionPart( long a ) {
		return ( (int) Math.abs( a - ( integerPart( a ) * 1000000L ) ) );
	}

	/**
	 * Whole exponents repeat fixedMul, or fixedDiv of 1.0 when negative (2.0 to the -2 gives
	 * 250000); others use exp(b * ln a), so a must be positive.
	 */
	public static final long fixedPow( final long a, final long b ) {
		long ans = 1000000;
		if ( fractionPart( b ) == 0 ) {
			final int bintval = integerPart( b );
			if ( bintval >= 0 ) {
				for ( int i = 0; i < bintval; i++ )
					ans = fixedMul( ans, a );
				return ( ans );
			}
			for ( int i = 0; i < ( -bintval ); i++ ) {
				ans = fixedDiv( ans, a );
			}
			return ( ans );
		}
		return ( fixedExp( fixedMul( b, fixedLog( a ) ) ) );
	}

	public static final long fixedExp( long a ) {
		if ( a == 1000000 ) return 2718282;
		long ans = 1000000;
		long term = 1000000;
		// Taylor series, summed until a term no longer changes the result
		for ( int i = 1; ; i++ ) {
			// Term i is the previous term times a / i; the sum returned excludes the term that
			// changed it by less than one unit.
			term = fixedMul( term, fixedDiv( a, i * 1000000L ) );
			final long temp = ans + term;
			if ( Math.abs( Math.abs( temp ) - Math.abs( ans ) ) < 1 ) return ans;
			ans = temp;
		}
	}

	public static final long fixedLog( long a ) {
		if ( a <= 0 ) { throw ( new ArithmeticException( "Bad input" ) ); }
		if ( a < 1000000 ) {
			final long one = 1000000;
			return ( -1 * fixedMul( one, fixedLog( fixedDiv( one, a ) ) ) );
		}
		// Halves a by the largest power of two below it, leaving a between 1.0 and 2.0, then sums
		// atanh((1 - a) / (1 + a)) and uses ln a = power * ln2 - 2 * atanh. For 4.0, power is 1
		// and arg is -333333.
		int power = 0;
		long ans = 0;
		long powerVal;
		while ( ans < a ) {
			power++;
			powerVal = 1000000;
			for ( int i = 0; i < power; i++ ) {
				powerVal = fixedMul( powerVal, 2000000 );
			}
			ans = powerVal;
		}
		power--;
		powerVal = 1000000;
		for ( int i = 0; i < power; i++ ) {
			powerVal = fixedMul( powerVal, 2000000 );
		}
		a = fixedDiv( a, powerVal );
		final long ln2 = 693147;
		final long one = 1000000;
		final long iterations = 1000;
		long term = 1000000;
		final long arg = fixedDiv( one - a, one + a );
		long frac = arg;
		ans = arg;
		final long argSquared = fixedMul( arg, arg );
		for ( int n = 1; n < iterations; n++ ) {
			frac = fixedMul( frac, argSquared );
			term = fixedDiv( frac, fixedMul( 1000000 * 2, n * one ) + one );
			final long temp = ans + term;
			if ( temp == ans )
				return ( fixedMul( power * 1000000L, ln2 )
					- fixedMul( 2 * 1000000, ans ) );
			ans = temp;
		}
		return ( one );
	}

	/**
	 * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3.
	 */
	public static final int fixedRound( long value ) {
		if ( fractionPart( value ) >= 500000 ) return ( integerPart( value ) + ( value < 0 ? -1 : 1 ) );
		return ( integerPart( value ) );
	}

} // class FixedMath
