/*
 * Property access that also exposes the mapped path, a type code, and whether the mapping is used.
 */
package net.belsania.util.db;

import net.belsania.util.Access;

public interface MetaAccess extends Access
{
    String getMapTo();
    int getType();
    boolean isMapToUsed();
}
