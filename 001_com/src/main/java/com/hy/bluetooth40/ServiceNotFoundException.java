package com.hy.bluetooth40;

import java.util.UUID;

/**
 * Extends NullPointerException, so any catch of NullPointerException also catches this.
 */
class ServiceNotFoundException extends NullPointerException
{

    private static final long serialVersionUID = -3443529515116293760L;

    ServiceNotFoundException()
    {
        super();
    }

    /**
     * Creates a NullPointerException with a customized message.
     * 
     * This message will be displayed by Exception.getMessage().
     * 
     * @param desc
     *            a display message.
     */
    ServiceNotFoundException(String desc)
    {
        super(desc);
    }

    /**
     * @param svcUuid
     */
    ServiceNotFoundException(UUID svcUuid)
    {
        // Message form: Gatt Service <uuid> Not Found.
        super("Gatt Service " + svcUuid.toString() + " Not Found");
    }

}
