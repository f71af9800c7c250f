package bridevo;

import java.util.TimerTask;

/**
 * The sky view and second view refresh task.
 */
final class RefreshTask extends TimerTask {
    
    private final BrideVo planet;
    
    /**
     * Creates a new refresh task.
     * 
     * @param planet The home planet instance to manage. 
     */
    RefreshTask(BrideVo planet) {
        this.planet = planet;
    }

    public final void run() {
        
        // If there is no sky view, silently exit.
        if(planet.canvas == null)
            return;

        // Update the currently shown sky view.
        if(planet.canvas.isShown()) {
            planet.canvas.fillInfo(null);
            planet.canvas.repaint();
            
            // We're done.
            return;
        }
        
        // Check for the second view.
        if(planet.infoForm != null)
            if(planet.infoForm.isShown())
                planet.refreshInfo();
    }
}
