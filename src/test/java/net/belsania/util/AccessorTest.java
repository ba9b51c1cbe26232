/*
 * Checks Accessor, which reads and writes bean properties along dot-separated paths and converts
 * text to the property's type. The paths are built against a class and then applied to instances.
 * The tests cover one- and two-segment paths, conversion to Long, Boolean and Date, a type that is
 * not converted, and a null link on the way.
 */
package net.belsania.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

public class AccessorTest {

    /**
     * Holder links to another Holder through b, so "b.number" reaches a nested bean. Integer count
     * is a property type that setTo refuses.
     */
    public static class Holder {
        private Holder b;
        private Long number;
        private Boolean flag;
        private Date when;
        private Integer count;

        public Holder getB() { return b; }
        public void setB( Holder b ) { this.b = b; }
        public Long getNumber() { return number; }
        public void setNumber( Long number ) { this.number = number; }
        public Boolean getFlag() { return flag; }
        public void setFlag( Boolean flag ) { this.flag = flag; }
        public Date getWhen() { return when; }
        public void setWhen( Date when ) { this.when = when; }
        public Integer getCount() { return count; }
        public void setCount( Integer count ) { this.count = count; }
    }

    @Test
    public void getsAndSetsAlongATwoSegmentPath() throws Exception {
        Accessor.Bean parent = new Accessor.Bean( "parent", new Accessor.Bean( "child" ) );
        Accessor path = new Accessor( Accessor.Bean.class, "bean.string1" );

        assertEquals( "child", path.getFrom( parent ) );
        path.setTo( parent, "changed" );
        assertEquals( "changed", parent.getBean().getString1() );
        // When the first segment names no property, reading gives null rather than an exception.
        assertEquals( null, new Accessor( Accessor.Bean.class, "missing.string1" ).getFrom( parent ) );
    }

    @Test
    public void convertsTextToLongBooleanAndDate() throws Exception {
        Holder holder = new Holder();
        holder.setB( new Holder() );

        // "b" is a one-letter first segment.
        new Accessor( Holder.class, "b.number" ).setTo( holder, "42" );
        // A leading space still converts to TRUE.
        new Accessor( Holder.class, "b.flag" ).setTo( holder, " yes" );
        // The text is read as milliseconds, giving new Date(1000).
        new Accessor( Holder.class, "b.when" ).setTo( holder, "1000" );
        assertEquals( Long.valueOf( 42 ), holder.getB().getNumber() );
        assertEquals( Boolean.TRUE, holder.getB().getFlag() );
        assertEquals( new Date( 1000 ), holder.getB().getWhen() );

        new Accessor( Holder.class, "flag" ).setTo( holder, "no" );
        assertEquals( Boolean.FALSE, holder.getFlag() );
        try {
            // Unlike a Long, an Integer target is refused with IllegalArgumentException.
            new Accessor( Holder.class, "count" ).setTo( holder, "3" );
            fail( "Integer is not converted" );
        } catch ( IllegalArgumentException expected ) {
        }
    }

    @Test( expected = IllegalStateException.class )
    public void setThroughANullLinkFails() throws Exception {
        // A fresh Holder has b null, so setting through it throws, while reading a path whose
        // segment is missing gives null.
        new Accessor( Holder.class, "b.number" ).setTo( new Holder(), "42" );
    }
}
