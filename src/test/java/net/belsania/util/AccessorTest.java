package net.belsania.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

public class AccessorTest {

    public static class Holder {
        private Holder link;
        private Long number;
        private Boolean flag;
        private Date when;
        private Integer count;

        public Holder getLink() { return link; }
        public void setLink( Holder link ) { this.link = link; }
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
        assertEquals( null, new Accessor( Accessor.Bean.class, "missing.string1" ).getFrom( parent ) );
    }

    @Test
    public void convertsTextToLongBooleanAndDate() throws Exception {
        Holder holder = new Holder();
        holder.setLink( new Holder() );

        new Accessor( Holder.class, "link.number" ).setTo( holder, "42" );
        new Accessor( Holder.class, "link.flag" ).setTo( holder, " yes" );
        new Accessor( Holder.class, "link.when" ).setTo( holder, "1000" );
        assertEquals( Long.valueOf( 42 ), holder.getLink().getNumber() );
        assertEquals( Boolean.TRUE, holder.getLink().getFlag() );
        assertEquals( new Date( 1000 ), holder.getLink().getWhen() );

        new Accessor( Holder.class, "flag" ).setTo( holder, "no" );
        assertEquals( Boolean.FALSE, holder.getFlag() );
        try {
            new Accessor( Holder.class, "count" ).setTo( holder, "3" );
            fail( "Integer is not converted" );
        } catch ( IllegalArgumentException expected ) {
        }
    }

    @Test( expected = IllegalStateException.class )
    public void setThroughANullLinkFails() throws Exception {
        new Accessor( Holder.class, "link.number" ).setTo( new Holder(), "42" );
    }
}
