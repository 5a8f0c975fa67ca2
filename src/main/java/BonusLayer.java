import javax.microedition.lcdui.Graphics;

/**
 * Screen layer that forwards input to the bonus screen and the open dialog.
 */
public final class BonusLayer extends BaseScreen implements Drawable
{
    private static Object[] bonusScreen;

    // checks if state is interactable
    public final boolean isPlayable()
    {
        // States 99, 2, 9, 14 and 15 are not playable; every other state is.
        if (state != 99 && state != 2 && state != 9 && state != 14 && state != 15)
        {
            return true;
        }
        return false;
    }

    // paint handler
    public final void draw(Graphics graphics)
    {
    }

    public final int getLoadSteps()
    {
        return 0;
    }

    public final void loadStep(int step)
    {
    }

    public final int update(int ticks)
    {
        return -1;
    }

    // input handler
    public final void handleAction(int keyCode, int type)
    {
        super.handleAction(keyCode, type);
        // 0xf is state 15, one of the states that isPlayable rejects.
        if (bonusScreen != null && state == 0xf)
        {
            AnimationPlayer.handleEvent(bonusScreen, keyCode, type);
        }
        if (MainCanvas.dialogArgs != null)
        {
            AnimationPlayer.handleEvent(MainCanvas.dialogArgs, keyCode, type);
        }
    }
}
