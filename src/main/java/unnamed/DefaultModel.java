package unnamed;

import ralbezo.Ralbezo;

/**
 * Adds nothing to BaseView; exists as a concrete type.
 */
public final class DefaultModel extends BaseView
{
   public DefaultModel(Ralbezo app)
   {
      super(app);
   }
}
