/*
 * Unchecked exception, a NullPointerException subtype, for a GATT characteristic that cannot be
 * found. The UUID constructor builds its message from the UUID's string form.
 */
package com.hy.bluetooth40;

import java.util.UUID;

class CharacteristicNotFoundException extends NullPointerException
{

    private static final long serialVersionUID = -3526567720727387220L;

    CharacteristicNotFoundException()
    {
        super();
    }

    /**
     * @param desc
     */
    CharacteristicNotFoundException(String desc)
    {
        super(desc);
    }

    /**
     * @param uuid
     */
    CharacteristicNotFoundException(UUID uuid)
    {
        super("Gatt Characteristic " + uuid.toString() + " Not Found");
    }


}
