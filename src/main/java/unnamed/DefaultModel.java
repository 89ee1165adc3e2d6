package unnamed;

import ralbezo.Ralbezo;

/**
 * Adds nothing to ScreenState; exists as a concrete type.
 */
public final class DefaultModel extends ScreenState
{
   public DefaultModel(Ralbezo executor)
   {
      super(executor);
   }
}
