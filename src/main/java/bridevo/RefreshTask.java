package bridevo;

import java.util.TimerTask;

/**
 * The sky view and info form refresh task.
 */
final class RefreshTask extends TimerTask {
    
    private final BrideVo midlet;
    
    /**
     * Creates a new refresh task.
     * 
     * @param midlet The MIDlet instance to manage. 
     */
    RefreshTask(BrideVo midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        
        // If there is no sky view, silently exit.
        if(midlet.canvas == null)
            return;

        // Update the currently shown sky view.
        if(midlet.canvas.isShown()) {
            midlet.canvas.fillInfo(null);
            midlet.canvas.repaint();
            
            // We're done.
            return;
        }
        
        // Check for the info form.
        if(midlet.infoForm != null)
            if(midlet.infoForm.isShown())
                midlet.refreshInfo();
    }
}
