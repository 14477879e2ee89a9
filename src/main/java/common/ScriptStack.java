/*
 * Keeps a global list of script stacks, the last being the topmost; each stack holds a list of
 * pages (ScriptBridge) and a list of GsVM instances kept in priority order. update() first works
 * out visibility from the top stack down using the opaque and modal flags, then has each stack,
 * bottom to top, update its top page loopCount times and run its VMs. VMs are queued first and
 * merged into the active list by priority at the start of each flush. Any change of pages sets
 * refreshCount to 2, and each update lowers it by one. dispatch calls a named script function on
 * the top page of each stack, topmost first.
 */
package common;

import core.ObjVector;

import engine.GsManager;
import engine.GsVM;
import engine.RenderState;

public final class ScriptStack {
   /**
    * Set to 2 on every push, open, replace and pop of a page, and lowered once per update, so
    * isRefreshing stays true for two updates after a change.
    */
   public static int refreshCount;
   public static ObjVector stacks = new ObjVector();
   /**
    * Reused by getCounts: slot 0 holds the number of stacks and slot 1 the total number of pages
    * across them.
    */
   public static int[] counts = new int[2];
   /**
    * Argument buffer shared by every dispatch call; a call overwrites only the slots it fills.
    */
   public static ScriptObj[] args = new ScriptObj[9];
   public int index;
   public boolean opaque;
   public boolean modal;
   public boolean hidden;
   public boolean visible;
   public ObjVector pages = new ObjVector();
   public ObjVector vms = new ObjVector();
   public ObjVector queuedVms = new ObjVector();
   /**
    * Number of times renderFrames updates the top page and flushes VMs in one update.
    */
   public int loopCount = 1;
   public int volume = 100;
   public GsManager manager;

   public ScriptStack(GsManager manager, boolean opaque, boolean modal) {
      this.manager = manager;
      this.opaque = opaque;
      this.modal = modal;
   }

   /**
    * The start page is opened before the stack is appended, so a stack is never in the list
    * without a page; index is the list size at the moment of the push.
    */
   public static void push(GsManager manager, String start, boolean opaque, boolean modal) {
      ScriptStack stack = new ScriptStack(manager, opaque, modal);
      stack.openPage(start);
      stack.index = stacks.size();
      stacks.append(stack);
      refreshCount = 2;
      manager.setRemainingUpdates(3);
   }

   /**
    * Destroys queued and active VMs and stops every page of every stack before dropping all
    * stacks.
    */
   public static void clearAll() {
      for(int i = 0; i < stacks.size(); ++i) {
         ScriptStack stack = (ScriptStack)stacks.get(i);

         for(int j = 0; j < stack.queuedVms.size(); ++j) {
            GsVM vm = (GsVM)stack.queuedVms.get(j);
            if (vm != null) {
               vm.destroy();
            }
         }

         stack.queuedVms.clear();

         for(int j = 0; j < stack.vms.size(); ++j) {
            GsVM vm = (GsVM)stack.vms.get(j);
            if (vm != null) {
               vm.destroy();
            }
         }

         stack.vms.clear();

         for(int j = 0; j < stack.pages.size(); ++j) {
            ScriptBridge vm = (ScriptBridge)stack.pages.get(j);
            if (vm != null) {
               vm.stopVm();
            }
         }

         stack.pages.clear();
      }

      stacks.clear();
   }

   /**
    * Stops pages only; the GsVM lists of each stack are left as they are when the stacks are
    * dropped.
    */
   public static void releaseAll() {
      for(int i = 0; i < stacks.size(); ++i) {
         ObjVector pages = ((ScriptStack)stacks.get(i)).pages;

         for(int j = 0; j < pages.size(); ++j) {
            ScriptBridge vm = (ScriptBridge)pages.get(j);
            vm.stopVm();
         }
      }

      stacks.clear();
   }

   /**
    * Checks only the active VMs, not queued ones, and returns on the first VM that has the
    * function.
    */
   public static boolean handles(String name) {
      for(int i = stacks.size() - 1; i >= 0; --i) {
         ScriptStack stack = (ScriptStack)stacks.get(i);

         for(int j = 0; j < stack.vms.size(); ++j) {
            GsVM vm = (GsVM)stack.vms.get(j);
            if (vm.hasScriptFunction(name)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns the shared counts array, so the next call overwrites the values a caller holds.
    */
   public static int[] getCounts() {
      counts[0] = stacks.size();
      counts[1] = 0;

      for(int i = 0; i < stacks.size(); ++i) {
         ObjVector pages = ((ScriptStack)stacks.get(i)).pages;
         counts[1] += pages.size();
      }

      return counts;
   }

   public static int getStackSize() {
      return stacks.size();
   }

   public static int countVms() {
      int vms = 0;

      for(int i = stacks.size() - 1; i >= 0; --i) {
         ScriptStack stack = (ScriptStack)stacks.get(i);
         vms += stack.vms.size();
      }

      return vms;
   }

   public static boolean isRefreshing() {
      return refreshCount > 0;
   }

   /**
    * The top stack is always shown. For each lower non-modal stack, visible takes the negation of
    * its previous hidden flag, and hidden becomes true if any stack above it is opaque. This makes
    * a newly covered stack stay visible for one more update. Example: if only the top is opaque,
    * the stack below it gets hidden = true now and visible = false on the next update. Modal
    * stacks below are always visible.
    */
   public static void update() {
      int last = stacks.size() - 1;
      if (last >= 0) {
         ScriptStack top = (ScriptStack)stacks.get(last);
         top.hidden = false;
         top.visible = true;

         boolean opaque = top.opaque;
         for(int j = last - 1; j >= 0; --j) {
            ScriptStack stack = (ScriptStack)stacks.get(j);
            if (stack.modal) {
               stack.visible = true;
            } else {
               stack.visible = !stack.hidden;
               stack.hidden = opaque;
            }

            opaque = opaque || stack.opaque;
         }

         GsVM.beginFrame();

         for(int i = 0; i <= last; ++i) {
            ScriptStack stack = (ScriptStack)stacks.get(i);
            stack.renderFrames();
            // A stack whose last page was popped has left stacks; the next one took its index.
            if (stacks.indexOf(stack) < 0) {
               --i;
               --last;
            }
         }

         // After a push sets 2, the first update leaves 1 and the second leaves 0.
         if (refreshCount > 0) {
            --refreshCount;
         }

      }
   }

   /**
    * The current top is resumed, then every page already running the named script is stopped and
    * removed, which can include that top page. After that the new page is appended.
    */
   public void openPage(String name) {
      if (this.pages.size() > 0) {
         ScriptBridge top = (ScriptBridge)this.pages.getLast();
         top.resumeVm();
         this.removePages(name);
      }

      this.pages.append(this.createPage(name));
      refreshCount = 2;
   }

   public int getIndex() {
      return this.index;
   }

   public int getVolume() {
      return this.volume;
   }

   public int getLoopCount() {
      return this.loopCount;
   }

   /**
    * Needs at least one page. When loopCount is 3, setPaused receives true, true, false, so only
    * the last pass runs unpaused. A count of 0 or less runs nothing.
    */
   public final void renderFrames() {
      ScriptBridge top = (ScriptBridge)this.pages.getLast();
      int count = this.loopCount;
      int frame = 0;

      while(frame < count) {
         top.update();
         RenderState.setPaused(count > 1 && frame < count - 1);
         this.flushVms();
         ++frame;
      }

   }

   /**
    * Queued VMs are inserted first so they update in this same pass; a VM whose update returns
    * true is removed, and i steps back so the VM shifted into its slot is not skipped.
    */
   public final void flushVms() {
      if (this.queuedVms.size() > 0) {
         for(int i = 0; i < this.queuedVms.size(); ++i) {
            this.insertVm((GsVM)this.queuedVms.get(i));
         }

         this.queuedVms.clear();
      }

      for(int i = 0; i < this.vms.size(); ++i) {
         GsVM vm = (GsVM)this.vms.get(i);
         if (vm.update()) {
            this.vms.remove(i);
            --i;
         }
      }

   }

   /**
    * When pages remain, the page now on top is paused and its manager gets 1 remaining update.
    * When the last page is popped, the stack leaves the global list and the popped page's manager
    * gets 2.
    */
   public void popPage() {
      ScriptBridge top = (ScriptBridge)this.pages.removeLast();
      top.stopVm();
      refreshCount = 2;
      if (this.pages.size() > 0) {
         top = (ScriptBridge)this.pages.getLast();
         top.pauseVm();
         top.getManager().setRemainingUpdates(1);
      } else {
         stacks.remove(this);
         top.getManager().setRemainingUpdates(2);
      }

   }

   /**
    * The start stack is pushed both opaque and modal.
    */
   public static void pushStart(GsManager manager) {
      push(manager, "start.cs", true, true);
   }

   /**
    * Stops every page except the top and keeps only the top in the list; needs at least one page.
    */
   public void collapse() {
      for(int i = 0; i < this.pages.size() - 1; ++i) {
         ScriptBridge page = (ScriptBridge)this.pages.get(i);
         page.stopVm();
      }

      ScriptBridge page = (ScriptBridge)this.pages.getLast();
      this.pages.clear();
      this.pages.append(page);
   }

   /**
    * Example: for a name ending in '2', argc is 2 and args[0..1] come from elements 0 and 1 of
    * obj's array. For a name ending in '0' or '1', obj itself goes in args[0]. The exclude stack
    * is skipped; with first set, only the topmost match is called. Returns how many pages were
    * called.
    */
   public static int dispatch(String name, ScriptObj obj, boolean first, ScriptStack exclude) {
      int sent = 0;

      for(int i = stacks.size() - 1; i >= 0; --i) {
         ScriptStack stack = (ScriptStack)stacks.get(i);
         if (stack != exclude) {
            ScriptBridge vm = (ScriptBridge)stack.pages.getLast();
            if (vm.vmHasFunction(name)) {
               // the last character of the function name gives its argument count
               int argc = name.charAt(name.length() - 1) - 48;
               if (argc > 1) {
                  for(int j = 0; j < argc; ++j) {
                     args[j] = (ScriptObj)obj.getAry().get(j);
                  }
               } else {
                  args[0] = obj;
               }

               vm.invokeVm(name, args);
               ++sent;
               if (first) {
                  break;
               }
            }
         }
      }

      return sent;
   }

   /**
    * The new page is bound to this stack's manager and to this stack, and is started on the named
    * script.
    */
   public final ScriptBridge createPage(String name) {
      ScriptBridge vm = new ScriptBridge(this.manager, this);
      vm.startVm(name, 16, 32, 256);
      return vm;
   }

   /**
    * Matches a VM by its hashCode and destroys only the first match, checking queued VMs before
    * active ones.
    */
   public void stopVm(int id) {
      for(int i = 0; i < this.queuedVms.size(); ++i) {
         GsVM vm = (GsVM)this.queuedVms.get(i);
         if (vm.hashCode() == id) {
            vm.destroy();
            return;
         }
      }

      for(int i = 0; i < this.vms.size(); ++i) {
         GsVM vm = (GsVM)this.vms.get(i);
         if (vm.hashCode() == id) {
            vm.destroy();
            return;
         }
      }

   }

   public void setLoopCount(int value) {
      this.loopCount = value;
   }

   /**
    * stackIndex is a position in the global list, read from the top page of that stack.
    */
   public static String getTopName(int stackIndex) {
      ScriptStack stack = (ScriptStack)stacks.get(stackIndex);
      return ((ScriptBridge)stack.pages.getLast()).getVm().getScriptName();
   }

   /**
    * Unlike openPage, the current top is removed and stopped first, so the new page takes its
    * place instead of being stacked on it.
    */
   public void replacePage(String name) {
      if (this.pages.size() > 0) {
         ScriptBridge top = (ScriptBridge)this.pages.removeLast();
         top.stopVm();
         this.removePages(name);
      }

      this.pages.append(this.createPage(name));
      refreshCount = 2;
   }

   /**
    * Stops and removes every page with this script name; i steps back after a removal so the
    * shifted page is checked.
    */
   public final void removePages(String name) {
      for(int i = 0; i < this.pages.size(); ++i) {
         ScriptBridge page = (ScriptBridge)this.pages.get(i);
         if (page.getVm().getScriptName().equals(name)) {
            page.stopVm();
            this.pages.remove(i);
            --i;
         }
      }

   }

   /**
    * Walks back from the end while the new VM's priority is below its neighbour's, which keeps the
    * list ascending and puts a new VM after existing ones of equal priority. Example: priorities
    * [1,3,3,5] with a new 3 gives at = 3, placing it before the 5.
    */
   public void insertVm(GsVM vm) {
      int at = this.vms.size();

      int other;
      for(other = at; other > 0; --other) {
         GsVM curr = (GsVM)this.vms.get(other - 1);
         if (vm.getPriority() >= curr.getPriority()) {
            break;
         }

         --at;
      }

      this.vms.insert(at, vm);
   }

   /**
    * The queued VM joins the active list by priority at the next flushVms.
    */
   public void queueVm(GsVM vm) {
      this.queuedVms.append(vm);
   }

   public void setOpaque(boolean opaque) {
      this.opaque = opaque;
   }

   /**
    * A modal stack always counts as active; others count as active when the last update made them
    * visible.
    */
   public boolean isActive() {
      return this.modal || this.visible;
   }

   public void setVolume(int volume) {
      // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
      this.volume = Math.max(0, Math.min(volume, 100));
   }
}
