/*
 * Defines the seven states a netdisk task can be in and maps an integer status code back to one of
 * them.
 */
package com.talrara.heqia.netdisk.tasks;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum HqTaskStatus {
   Idle,
   Running,
   Paused,
   Stopped,
   Done,
   Canceled,
   Error;

   public static final HqTaskStatus.Companion Companion = new HqTaskStatus.Companion((DefaultConstructorMarker) null);

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }

      /**
       * Codes 0 to 6 follow the declaration order, so ValueOf(k) returns the same constant as
       * values()[k]. Any other code, such as -1 or 7, falls back to Idle rather than throwing.
       */
      public final HqTaskStatus ValueOf(int Status) {
         HqTaskStatus status;
         switch(Status) {
            case 0:
               status = HqTaskStatus.Idle;
               break;
            case 1:
               status = HqTaskStatus.Running;
               break;
            case 2:
               status = HqTaskStatus.Paused;
               break;
            case 3:
               status = HqTaskStatus.Stopped;
               break;
            case 4:
               status = HqTaskStatus.Done;
               break;
            case 5:
               status = HqTaskStatus.Canceled;
               break;
            case 6:
               status = HqTaskStatus.Error;
               break;
            default:
               status = HqTaskStatus.Idle;
         }

         return status;
      }
   }
}
