package com.calterex.mesh;

/**
 * Exception thrown when an association fails.
 */
public class AssociationFailedException extends RuntimeException
{
    /**
     * A constant version keeps serialized forms compatible while the class keeps the same fields.
     */
    private static final long serialVersionUID = 1;

    /**
     * Constructor.
     * 
     * @param message The message describing the exception.
     */
    public AssociationFailedException(String message)
    {
        super(message);
    }
}
