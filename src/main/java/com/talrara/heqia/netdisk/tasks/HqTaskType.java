/*
 * Defines the two directions a netdisk transfer can take and maps an integer type code to one of
 * them.
 */
package com.talrara.heqia.netdisk.tasks;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum HqTaskType {
   download,
   upload;

   public static final HqTaskType.Companion Companion = new HqTaskType.Companion((DefaultConstructorMarker) null);

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }

      /**
       * Code 0 gives download and 1 gives upload, matching declaration order. Every other code,
       * negatives included, also yields download.
       */
      public final HqTaskType ValueOf(int Type) {
         HqTaskType type;
         switch(Type) {
            case 0:
               type = HqTaskType.download;
               break;
            case 1:
               type = HqTaskType.upload;
               break;
            default:
               type = HqTaskType.download;
         }

         return type;
      }
   }
}
