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
        if(planet.skyView == null)
            return;

        // Update the currently shown sky view.
        if(planet.skyView.isShown()) {
            planet.skyView.fillInfo(null);
            planet.skyView.repaint();
            
            // We're done.
            return;
        }
        
        // Check for the second view.
        if(planet.secondView != null)
            if(planet.secondView.isShown())
                planet.switchView();
    }
}
