/*
 * Checks how Param's text form hides sensitive IN values inside its <value> element. Card numbers
 * keep only their last digits, CVVs are replaced whole, and SSNs, given as Integers, are partly
 * starred. OUT and IN_OUT values are shown as they are.
 */
package net.belsania.util.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParamTest {

    private static String value( String name, int direction, Object value ) {
        ParamDef definition = new ParamDef();
        definition.setName( name );
        definition.setParameterType( direction );
        String s = new Param( definition, value ).toString();
        // 7 is the length of "<value>", so the substring is just the element's text.
        return s.substring( s.indexOf( "<value>" ) + 7, s.indexOf( "</value>" ) );
    }

    @Test
    public void masksCardNumbersCvvsAndSsnsOfInParametersOnly() {
        assertEquals( "****************234", value( "i_creditcardnumber", ParamDef.IN, "4111111111111111234" ) );
        // A 16-character card number comes out empty, while the 19-character one above keeps its
        // last three digits.
        assertEquals( "", value( "i_creditcardnumber", ParamDef.IN, "4111111111111111" ) );
        assertEquals( "**hidden**", value( "i_cvv", ParamDef.IN, "123" ) );
        assertEquals( "**hidden**", value( "i_cvv2", ParamDef.IN, "123" ) );
        assertEquals( "*****12", value( "i_ssn", ParamDef.IN, Integer.valueOf( 123450012 ) ) );
        assertEquals( "*****6789", value( "i_jointssn", ParamDef.IN, Integer.valueOf( 123456789 ) ) );
        // Masking depends on direction as well as name: the same names as OUT or IN_OUT print in
        // full.
        assertEquals( "123", value( "i_cvv", ParamDef.OUT, "123" ) );
        assertEquals( "123456789", value( "i_ssn", ParamDef.IN_OUT, Integer.valueOf( 123456789 ) ) );
        assertEquals( "plain", value( "i_name", ParamDef.IN, "plain" ) );
    }
}
