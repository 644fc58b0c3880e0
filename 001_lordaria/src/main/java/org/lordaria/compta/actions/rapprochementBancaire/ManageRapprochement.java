package org.lordaria.compta.actions.rapprochementBancaire;

public interface ManageRapprochement {
	
    /**
     * Méthode pour créer un rapprochement
     */
    public int createRappro();
    
    public void updateRappro();
    
    public void supprimerRappro();
}
