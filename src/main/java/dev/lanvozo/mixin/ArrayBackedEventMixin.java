/*
 * Hooks listener registration on Fabric's array-backed event so each listener is filtered and its
 * phase recorded, and lets the tracker splice listeners out and back in without registering them
 * again. Registration first passes the listener through EventTracker.guardOnRegister, then reports
 * it with its phase when the method ends. Removal and insertion both run under the event's lock.
 * Each hands the shadowed handler array and phase order to EventPhases, stores the returned array
 * and calls update. The index returned by lanvozo$remove can be passed back to
 * lanvozo$insert for the same phase.
 */
package dev.lanvozo.mixin;

import dev.lanvozo.core.live.tracking.EventPhases;
import dev.lanvozo.core.live.tracking.EventTracker;
import dev.lanvozo.core.live.tracking.SwitchableEvent;
import dev.lanvozo.mc.McCore;

import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks listener registrations on Fabric's array-backed event bus.
 *
 * <p>
 * Listeners can be spliced out of and back into their phase in place through
 * {@link #lanvozo$remove} and {@link #lanvozo$insert}, leaving the
 * event's phase ordering intact.
 */
@Mixin(targets = "net/fabricmc/fabric/impl/base/event/ArrayBackedEvent", remap = false)
public abstract class ArrayBackedEventMixin implements SwitchableEvent {
  /** The event's monitor, guarding the handler array and its phases. */
  @Shadow
  @Final
  private Object lock;

  /** The listener array in dispatch order. */
  @Shadow
  private Object[] handlers;

  /** The phase data, keyed by phase. */
  @Shadow
  @Final
  private Map<Object, Object> phases;

  /** The phases in dispatch order. */
  @Shadow
  @Final
  private List<Object> sortedPhases;

  /** Called after the handler array changes. */
  @Shadow
  abstract void update();

  /** Filters the listener through {@link EventTracker} before registration. */
  @ModifyVariable(method = { McCore.EVENT_REGISTER, McCore.EVENT_REGISTER_DEV }, at = @At("HEAD"), argsOnly = true)
  private Object lanvozo$guard(Object listener) {
    // The array's component type is this event's listener interface, which is handed to the
    // tracker alongside the listener.
    return EventTracker.guardOnRegister(listener, handlers.getClass().getComponentType());
  }

  /** Reports the registration, with its phase, to {@link EventTracker}. */
  @Inject(method = { McCore.EVENT_REGISTER, McCore.EVENT_REGISTER_DEV }, at = @At("TAIL"))
  private void lanvozo$track(@Coerce Object phase, Object listener, CallbackInfo ci) {
    // The double cast is needed because the compiler sees only the mixin class. At run time this
    // is the event itself.
    EventTracker.onRegister((Event<?>) (Object) this, phase, listener);
  }

  /** Removes the listener from its phase; returns its former index, or -1 if absent. */
  @Override
  public int lanvozo$remove(Object phase, Object listener) {
    synchronized (lock) {
      Object data = phases.get(phase);
      if (data == null) {
        return -1;
      }
      EventPhases.Removed removed = EventPhases.remove(data, sortedPhases, handlers, listener);
      // Null means the listener was not in that phase, so the handler array is left untouched.
      if (removed == null) {
        return -1;
      }
      handlers = removed.handlers();
      // update runs only after the new array is stored, so it sees the changed handlers.
      update();
      return removed.index();
    }
  }

  @Override
  public Class<?> lanvozo$listenerType() {
    synchronized (lock) {
      return handlers.getClass().getComponentType();
    }
  }

  @Override
  public void lanvozo$insert(Object phase, Object listener, int index) {
    synchronized (lock) {
      Object data = phases.get(phase);
      if (data == null) {
        // Unlike remove, a missing phase is an error here, because the listener could not be
        // placed back.
        throw new IllegalStateException("phase " + phase + " vanished");
      }
      handlers = EventPhases.insert(data, sortedPhases, handlers, listener, index);
      update();
    }
  }
}
