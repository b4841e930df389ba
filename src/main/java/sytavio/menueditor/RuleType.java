/*
 * Defines a closed set of eleven rule kinds as instances of an enumerated base type, with integer
 * codes 0 for SURFACES_1 up to 10 for MAXMAND, in declaration order. Lookup by name or by integer
 * goes to the base class's generic helpers, keyed on this class.
 */
package sytavio.menueditor;

import sytavio.enums.EnumeratedType;

////////////////////////////////////////////////////////////////////////////////////////////////////

class RuleType extends EnumeratedType
{
	private static final long serialVersionUID = 2L;

	/////////////////////////////////////////////////////////////////////////////////////////////
  public static final RuleType SURFACES_1   = new RuleType(  0 );
  public static final RuleType SURFACES_2   = new RuleType(  1 );
  public static final RuleType SURFACES_3   = new RuleType(  2 );
  public static final RuleType SURFACES_4   = new RuleType(  3 );
  public static final RuleType SURFACES_5   = new RuleType(  4 );
  public static final RuleType ROOTCANALS   = new RuleType(  5 );
  public static final RuleType TOOTHSITES   = new RuleType(  6 );
  public static final RuleType SEXTANTS     = new RuleType(  7 );
  public static final RuleType OCCURENCES   = new RuleType(  8 );
  public static final RuleType PERSESSION   = new RuleType(  9 );
  public static final RuleType MAXMAND      = new RuleType( 10 );

  /////////////////////////////////////////////////////////////////////////////
  public static RuleType fromString( String name ) { return fromString( RuleType.class, name ); }
  public static RuleType fromInt   ( int    x )    { return fromInt   ( RuleType.class, x    ); }

  /////////////////////////////////////////////////////////////////////////////////////////////
  public String toString() { return super.asString(); }
  /**
   * Private, so code outside this class cannot create further instances beyond the constants
   * above.
   */
  private RuleType(int value) { super(value); }

} ////////////////////////////////////////////////////////////////////////////////////////////////////
