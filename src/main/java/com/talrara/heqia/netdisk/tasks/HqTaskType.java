package com.talrara.heqia.netdisk.tasks;

import e.f.b.d_2;

public enum HqTaskType {
   download,
   upload;

   public static final HqTaskType.Companion Companion = new HqTaskType.Companion((d_2) null);

   public static final class Companion {
      private Companion() {
      }

      public Companion(d_2 $constructor_marker) {
         this();
      }

      /**
       * 0 gives download, 1 gives upload. Any other code falls back to download, the same as the
       * HqTaskInfo default.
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
