/*
 * Pairs a parameter definition with its value and prints both as XML-like text for logging,
 * masking the values of a few named input parameters. toString needs the definition to be set,
 * because masking reads its direction and name.
 */
package net.belsania.util.db;

public class Param {
    private ParamDef definition;
    private Object paramValue = null;

    public Param() {
        super();
    }

    public Param( ParamDef definition, Object paramValue ) {
        this.definition = definition;
        this.paramValue = paramValue;
    }

    public ParamDef getDefinition() {
        return definition;
    }

    public void setDefinition( ParamDef definition ) {
        this.definition = definition;
    }

    public Object getParamValue() {
        return paramValue;
    }

    public void setParamValue( Object paramValue ) {
        this.paramValue = paramValue;
    }

    //========================================================
    private Object maskValueIfNecessary() {
        int     parameterType = definition.getParameterType();
        String  name          = definition.getName();
        Object  result        = paramValue;

        // Only IN parameters are masked; OUT and IN/OUT values print as they are.
        if ( parameterType == ParamDef.IN ) {
            if (    "i_cvv".equals( name )
                 || "i_cvv2".equals( name )
               ) {
                result = "**hidden**";
            }
            else if ( "i_creditcardnumber".equals( name ) )
            {
                // Values of 16 characters or fewer, and values that are not Strings, print as an
                // empty string. Longer ones keep only the characters after the sixteenth, so a
                // 19-character value shows 16 stars and then its last three characters.
                result = "";
                if ( paramValue instanceof String ) {
                    String stars = "****************";
                    String ccn = (String)paramValue;
                    int len = ccn.length();
            
                    if ( len > stars.length() )
                        result = new StringBuilder( stars )
                                    .append( ccn.substring( stars.length() ) )
                                    .toString();
                }
            }
            else if ( "i_ssn".equals( name ) || "i_jointssn".equals( name ) ) {
                // The value must be an Integer, or the cast throws. The last four digits come from
                // the value modulo 10000, so leading zeros are lost: 123450012 gives "*****12".
                Integer ssn = (Integer)paramValue;
                if ( ssn != null )
                    result = new StringBuilder( "*****" )
                                 .append( ssn.intValue() % 10000 )
                                 .toString();
            }
        }

        return result;
    }

    //========================================================
    @Override
    public String toString() {
        StringBuffer s = new StringBuffer( "<Param>" );
        s.append( this.definition );
        s.append( "<value>" );
        s.append( this.maskValueIfNecessary() );
        s.append( "</value></Param>" );

        return s.toString();
    }

}
