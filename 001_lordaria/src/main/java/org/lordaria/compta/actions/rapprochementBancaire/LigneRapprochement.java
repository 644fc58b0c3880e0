/*
 * Represents one bank-reconciliation line and writes it back to the database. updLigne_save
 * rewrites the LIGNE_RAPPROCHEMENT row selected by ligRappro, and updatePointage copies pointage
 * onto the OPERATION row for opid. Both methods build the table name from the schema passed in and
 * prepare the statement. They print and rethrow any SQLException, and close the statement in
 * finally.
 */
package org.lordaria.compta.actions.rapprochementBancaire;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LigneRapprochement {
	private static String base;
	private int RapproId;
	private int ligRappro;
	private int opid;
	private int pointage;
	
	/**
	 * Only opid and pointage are set here. RapproId and ligRappro stay 0 until their setters run,
	 * and until then updLigne_save would target row 0.
	 */
	public LigneRapprochement(int opid, int pointage) {
		this.opid = opid;
		this.pointage = pointage;
	}

	public int getRapproId() {
		return RapproId;
	}
	public void setRapproId(int rapproId) {
		RapproId = rapproId;
	}
	public int getLigRappro() {
		return ligRappro;
	}
	public void setLigRappro(int ligRappro) {
		this.ligRappro = ligRappro;
	}
	public int getOpid() {
		return opid;
	}
	public void setOpid(int opid) {
		this.opid = opid;
	}
	public int getPointage() {
		return pointage;
	}
	public void setPointage(int pointage) {
		this.pointage = pointage;
	}

	public static String getBase() {
		return base;
	}

	public static void setBase(String base) {
		LigneRapprochement.base = base;
	}

	/**
	 * Parameters are bound in SQL order: Op_Id, Pointage, Rappro_Id, then the Ligne_Rappro_Id key.
	 * The row count from executeUpdate is ignored, so when no row matches, nothing changes and no
	 * error is raised.
	 */
	public void updLigne_save(Connection TomcatConnection, String base) throws SQLException {
		PreparedStatement pstmt = null;
		try {	
			String UPDATE_LIGNE =  "UPDATE " +
								  base +".LIGNE_RAPPROCHEMENT set Op_Id=?, Pointage=?, Rappro_Id=?  WHERE Ligne_Rappro_Id=?";
			pstmt = TomcatConnection.prepareStatement(UPDATE_LIGNE);
			pstmt.setInt(1, getOpid());
			pstmt.setInt(2, getPointage());
			pstmt.setInt(3, getRapproId());
			pstmt.setInt(4, getLigRappro());
			pstmt.executeUpdate();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw sqle;
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}	
	
    public void updatePointage(Connection TomcatConnection, String base) throws SQLException {
            PreparedStatement pstmt = null;
        try {   
            String UPDATE_LIGNE =  "UPDATE " +
                                   base +".OPERATION set Pointage=?  WHERE Op_Id=?";
            pstmt = TomcatConnection.prepareStatement(UPDATE_LIGNE);
            pstmt.setInt(1, getPointage());
            pstmt.setInt(2, getOpid());
            pstmt.executeUpdate();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw sqle;
        } finally {
            if (pstmt != null) pstmt.close();
        }
    }   	
}
