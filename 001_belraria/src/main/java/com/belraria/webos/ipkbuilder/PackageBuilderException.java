package com.belraria.webos.ipkbuilder;

/**
 * Exception thrown if ipk package cannot be created.
 */
public class PackageBuilderException extends Exception {
   private static final long serialVersionUID = 8111008280913927841L;

   public PackageBuilderException( String message ) {
      super( message );
   }

   /**
    * Wraps I/O and archive failures; the message comes from the cause.
    */
   public PackageBuilderException( Throwable t ) {
      super( t );
   }
}
