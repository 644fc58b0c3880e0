/*
 * Collects the numbers of non-empty accounting entries (ECRITURE rows with vide=0) for one journal
 * code and returns them as a list of Integer. Entries are matched on one exact date, or on a range
 * from that date up to periode_int when it is non-zero, optionally narrowed by an entry number
 * range or by an operation-date window. When action is not "c", entries that have an operation in
 * LIGNE_RAPPROCHEMENT for this base name are left out, and a second query counts those left-out
 * entries into nbreLigneRappro, which callers read afterwards. Each query method opens a
 * connection from the session, binds only the journal code, and closes the connection once the
 * rows are read. isEcrituresLettrees then takes such a list and reports whether any entry has an
 * operation with a non-empty Lettre.
 */
package org.lordaria.compta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.DateTime;

/**
 * 
 * Classe qui permet de recuperer les ecritures d'un journal pour
 * une date donnée.
 */
public class CollectionEcritures {

	/*  nom de la base comptable  */
	private String base; 
	
	/*  nom de la base dossier  */
	private String basedossier;
	
	/*  session d'accès à la base  */
	private Session session; 
	
	/*  periode à laquelle les ecritures seront collectées  */
	private long periode_int=0;
	
	/**
	 * Number of entries left out because they are reconciled; the first two query methods
	 * overwrite it, getEcrituresOp in range mode adds to it, and when action is "c" no method
	 * touches it, so it keeps its previous value.
	 */
	private int nbreLigneRappro=0;
	
	/**
	 * Each of the three collecting methods compares this with "c"; any other value selects the
	 * queries that exclude reconciled entries and compute nbreLigneRappro. A null value throws
	 * inside the try block, which is caught and printed, so the method returns an empty list.
	 */
	private String action;
	
	/**
	 * Constructeur
	 */
	public CollectionEcritures(String Base, Session s, String basedossier,String action) {
		// Only stores the arguments; base and basedossier are later pasted into the SQL text as
		// database prefixes for ECRITURE/OPERATION and for LIGNE_RAPPROCHEMENT respectively.
		base = Base;
		session = s;
		this.basedossier=basedossier;
		this.action=action;
			}

	/**
	 * Zero selects single-date mode in every query method; any other value becomes the upper bound
	 * of a date range, so it must use the same numeric scale as the date values passed to those
	 * methods.
	 */
	public void setPeriode_interv(long periode) {
		periode_int = periode;	
	}
	
	public long getPeriode_inter() {
		return periode_int;
	}

	
	/**
	 * Méthode qui recupère toutes les écritures non vides, appartenant au
	 * journal 'codeJournal', et pour la date 'dateEcriture'. Les
	 * numéros de ces écritures sont recupérées dans un objet List.
	 * 
	 */
	public List getEcritures(String codeJournal, long dateEcriture) {
		// Stays empty when anything fails before the result loop, since exceptions are only
		// printed.
		List resultat = new ArrayList();
		try {
			Connection con = session.getConnection(null);
			String requeteSql = "";
			String reqnbLR="";
			
			// Four query shapes: single date or range, each with or without excluding reconciled
			// entries.
			if (periode_int==0){
				if (action.equals("c")){
					// With action "c" no count query runs and the rows come back without an ORDER
					// BY.
					requeteSql = "select Num_Ecriture from " + base + ".ECRITURE e "; 
                	requeteSql += "where Date_Ecriture="+dateEcriture+" and Code_Journal=? and vide=0";
				}
				
				else{
			        // requete pour récuperer les pieces non rappro
                    requeteSql = "select distinct e.Num_Ecriture from  " + base + ".ECRITURE e ";    	
                    requeteSql += "where Date_Ecriture="+dateEcriture+" and Code_Journal=? and vide=0 "; 
                    requeteSql += "and e.Num_Ecriture Not In  (select o.Num_Ecriture from "+base+".OPERATION o, " ;
                    requeteSql += basedossier+".LIGNE_RAPPROCHEMENT lp  ";
                    requeteSql += "where o.Op_Id=lp.Op_Id and lp.Nom_Base='" + base +"') ";
                    requeteSql += "order by Date_Ecriture";
                    
                    // Same filter as the main query but with In instead of Not In, so the two
                    // results split the journal's non-empty entries for that date. Example: 10
                    // entries, 3 with reconciled operations, gives a 7-element list and
                    // nbreLigneRappro = 3.
                    reqnbLR = "select count(distinct e.Num_Ecriture) from  "+base+".ECRITURE e " ;
                    reqnbLR += "where Date_Ecriture="+dateEcriture+" and Code_Journal=? and vide=0 ";
 	               	reqnbLR += "and e.Num_Ecriture  In  ";
 	               	reqnbLR += "(select o.Num_Ecriture from "+base+".OPERATION o, "+basedossier+".LIGNE_RAPPROCHEMENT lp  " ;
	              	reqnbLR += "where o.Op_Id=lp.Op_Id and lp.Nom_Base='"+base+"') "; 
	              		             	
	              	// The journal code is the only bound parameter; every other value is already
	              	// part of the SQL string.
	              	PreparedStatement stt2 = con.prepareStatement(reqnbLR);
	              	stt2.setString(1, codeJournal);
	              	ResultSet rset2 = stt2.executeQuery();
                    // A count query yields a single row, so this overwrites the field once with
                    // the new count.
                    while (rset2.next()) {
                    	nbreLigneRappro= rset2.getInt(1);
                    }
                   			
                }
			}
			else{
				if (action.equals("c")){
					requeteSql = "select Num_Ecriture from " + base + ".ECRITURE e "; 
                	// BETWEEN includes both ends; a periode_int lower than dateEcriture gives an
                	// empty range and an empty list.
                	requeteSql += "where Date_Ecriture BETWEEN "+dateEcriture+" and "+periode_int;
                	requeteSql += " and Code_Journal=? and vide=0 ";
                	requeteSql += " order by Date_Ecriture";
				}
				
				else{
			        // requete pour récuperer les pieces non rappro
					requeteSql = "select distinct e.Num_Ecriture from  " + base + ".ECRITURE e ";    	
					requeteSql += "where Date_Ecriture BETWEEN "+dateEcriture +" and "+ periode_int + " and Code_Journal=? and vide=0 ";
					requeteSql += "and e.Num_Ecriture Not In  (select o.Num_Ecriture from "+base+".OPERATION o, ";
					requeteSql += basedossier +".LIGNE_RAPPROCHEMENT lp  ";
					requeteSql += "where o.Op_Id=lp.Op_Id and lp.Nom_Base='" + base +"') ";
			        requeteSql += "order by Date_Ecriture";
	            
		                //pour avoir le nbre de ligne rappro
		            reqnbLR = "select count(distinct e.Num_Ecriture) from  "+base+".ECRITURE e " ;
		            reqnbLR += "where Date_Ecriture BETWEEN "+dateEcriture +" and "+ periode_int +
		                     " and Code_Journal=? and vide=0 ";
		            reqnbLR += "and e.Num_Ecriture  In  (select o.Num_Ecriture from "+base+".OPERATION o, " ;
		            reqnbLR += basedossier+".LIGNE_RAPPROCHEMENT lp  " ;
		            reqnbLR += "where o.Op_Id=lp.Op_Id and lp.Nom_Base='"+base+"') "; 
	            
		            PreparedStatement stt2 = con.prepareStatement(reqnbLR);
		            stt2.setString(1, codeJournal);
		            ResultSet rset2 = stt2.executeQuery();
                    while (rset2.next()) {
                    	nbreLigneRappro= rset2.getInt(1);
                    }
				}
			}
            	
         // Trace output; reqnbLR is still an empty string in the "c" branches.
         System.out.println(" requeteSql" + requeteSql);
         
         System.out.println(" reqnbLR" + reqnbLR);
         
			// Runs whichever main query was built above and boxes each Num_Ecriture into the
			// result list.
			PreparedStatement stt = con.prepareStatement(requeteSql);
			stt.setString(1, codeJournal);
			ResultSet rset = stt.executeQuery();
			while (rset.next()) {
				int numecr = rset.getInt("Num_Ecriture");
				resultat.add(new Integer(numecr));
			}
			// Reached only when every query succeeded.
			session.closeConnection(con, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultat;
	}

	
	/**
	 * Méthode qui recupère toutes les écritures non vides, appartenant au
	 * journal 'codeJournal', dont les numeros se trouvent entre 'numDebut' et
	 * 'numFin', et pour la date 'dateEcriture'. Les numéros de ces écritures
	 * sont recupérées dans un objet List.
	 */

	public List getEcritures(String codeJournal, long dateEcriture,
			int numDebut, int numFin) {
		// Same four branches as the single-date variant, with an inclusive filter on the Numero
		// column added; the list still holds Num_Ecriture values, not Numero.
		List resultat = new ArrayList();
		try {
			Connection con = session.getConnection(null);
			String requeteSql = "";
			String reqnbLR="";
            
			if (periode_int==0){
				if (action.equals("c")){
					requeteSql = "select Num_Ecriture from " + base + ".ECRITURE e ";
					requeteSql += "where Date_Ecriture="+dateEcriture+
					" and vide=0 and Code_Journal=? and Numero BETWEEN "+numDebut+" and " + numFin;
				}
				
				else {	// requete pour récuperer les pieces non rappro
					// Unlike the other variant this query has no distinct, since it reads ECRITURE
					// alone.
					requeteSql = "select Num_Ecriture from " + base + ".ECRITURE e ";    	
					requeteSql += "where Date_Ecriture="+dateEcriture+" and vide=0 and Code_Journal=? and Numero BETWEEN "+numDebut+" and " + numFin;
					requeteSql += " and e.Num_Ecriture Not In  (select o.Num_Ecriture from "+base+".OPERATION o, " ;
					requeteSql += basedossier+".LIGNE_RAPPROCHEMENT lp  ";
					requeteSql += "where o.Op_Id=lp.Op_Id and lp.Nom_Base='" + base +"') ";
                               		
					requeteSql += "order by Date_Ecriture";
				            //pour avoir le nbre de ligne rappro
				    reqnbLR = "select count(distinct e.Num_Ecriture) from  "+base+".ECRITURE e " ;
				    // The count honours the same Numero range, so both results cover the same set
				    // of entries.
				    reqnbLR += "where Date_Ecriture="+dateEcriture+" and vide=0 and Code_Journal=? and Numero BETWEEN "+numDebut+" and " + numFin;
			 	    reqnbLR += " and e.Num_Ecriture  In  ";
			 	    reqnbLR += "(select o.Num_Ecriture from "+base+".OPERATION o, "+basedossier+".LIGNE_RAPPROCHEMENT lp  " ;
			    	reqnbLR += "where o.Op_Id=lp.Op_Id and lp.Nom_Base='"+base+"') ";
			    	              	
			    	PreparedStatement stt2 = con.prepareStatement(reqnbLR);
			    	stt2.setString(1, codeJournal);
			    	ResultSet rset2 = stt2.executeQuery();
			    	while(rset2.next()) {
			    		nbreLigneRappro = rset2.getInt(1);
                    }
				}
			            	
			}
			else{
				if (action.equals("c")){
					requeteSql = "select Num_Ecriture from " + base + ".ECRITURE e "; 
                	// Range mode: the entry date runs from dateEcriture to periode_int inclusive,
                	// then the number range applies.
                	requeteSql += "where Date_Ecriture BETWEEN "+dateEcriture + " and " + periode_int; 
                	requeteSql +=  " and Code_Journal=? and vide=0 and Numero BETWEEN "+numDebut+" and " + numFin;
                	requeteSql +=  " order by Date_Ecriture";
				}
				
				else{
					requeteSql = "select Num_Ecriture from " + base + ".ECRITURE e ";
                	requeteSql += "where Date_Ecriture BETWEEN "+dateEcriture+" and "+periode_int+" and Code_Journal=? and vide=0 and Numero BETWEEN "+numDebut+" and " + numFin;
                	requeteSql += " and e.Num_Ecriture Not In  (select o.Num_Ecriture from "+base+".OPERATION o, " ;
                	requeteSql +=  basedossier+".LIGNE_RAPPROCHEMENT lp  where o.Op_Id=lp.Op_Id and lp.Nom_Base='"+base+"') ";
                	requeteSql +=  "order by Date_Ecriture";
		            	
                             //pour avoir le nbre de ligne rappro
                    reqnbLR= "select count(distinct e.Num_Ecriture) from  "+base+".ECRITURE e ";
                    // Complement of the main range query, counting reconciled entries within both
                    // ranges.
                    reqnbLR +="where Date_Ecriture BETWEEN "+dateEcriture+" and "+ periode_int +" and Code_Journal=? and vide=0 and Numero BETWEEN "+numDebut+" and " + numFin;
                	reqnbLR += " and e.Num_Ecriture  In  (select o.Num_Ecriture from "+base+".OPERATION o, " ;
                	reqnbLR +=  basedossier+".LIGNE_RAPPROCHEMENT lp  where o.Op_Id=lp.Op_Id and lp.Nom_Base='"+base+"') ";
                            	
                	PreparedStatement stt2 = con.prepareStatement(reqnbLR);
                	stt2.setString(1, codeJournal);
                    ResultSet rset2 = stt2.executeQuery();
                    while (rset2.next()) {
                    	// Overwrites rather than adds, as in the other getEcritures.
                    	nbreLigneRappro= rset2.getInt(1);
                    	
                    }
     
				}
			}
		                  		            	
        System.out.println(" requeteSql" + requeteSql);
        System.out.println(" reqnbLR" + reqnbLR);
        
        // The journal code again fills the single placeholder; numDebut and numFin are already in
        // the text.
        PreparedStatement stt = con.prepareStatement(requeteSql);
        stt.setString(1, codeJournal);
        ResultSet rset = stt.executeQuery();
			while (rset.next()) {
				int numecr = rset.getInt("Num_Ecriture");
				resultat.add(new Integer(numecr));
			}
			session.closeConnection(con, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultat;
	}

	/**
	 * Méthode qui recupère toutes les écritures non vides, dont une opération
	 * possédent des dates d'échéance situées entre deux dates fournies. La
	 * reqête en tient compte : 1- du journal recherché,2-
	 * de la date d'écriture (recherche entre le 1er du mois et le dernier jour
	 * du mois) ou on se trouve. Les deux bornes de dates sont représentés ici
	 * par des jours dans le mois. On récupère les numéros de ces écritures
	 * sont recupérées dans un objet List.
	 * 
	 * 
	 */
	public List getEcrituresOp(String codeJournal, long dateEcriture, long datedeb,
			long datefin) {
		// Keeps entries that have at least one operation whose Date_OP lies between two days of
		// the entry's month, given as day numbers datedeb and datefin.
		List resultat = new ArrayList();
		// dtecriture starts as the entry date as DateTime gives it back; in range mode it is reset
		// to the first day of each month processed.
		DateTime dt0 = new DateTime(dateEcriture);
		long dtecriture = dt0.getDateInMillis();
		try {
			Connection con = session.getConnection(null);
			String requeteSql = "";
			String reqnbLR="";
			if(periode_int==0) {	
				// traitement pour la date d'operation saisie					            
				DateTime dt1 = new DateTime(dtecriture);
				// Clamps the requested day to the month length. Example in a 30-day month: datedeb
				// 15 sets day 15, while 30 or 31 both give day 30.
				if (datedeb < dt1.currentMaxDay()) {
					dt1.setDay(((int) datedeb));
				} else
					dt1.setDay(dt1.currentMaxDay());
				long dtdebut = dt1.getDateInMillis();
	
				// The end day is clamped the same way, so a datefin of 31 in February becomes the
				// last day of February.
				DateTime dt2 = new DateTime(dtecriture);
				if (datefin < dt2.currentMaxDay()) {
					dt2.setDay((int) datefin);
				} else
					dt2.setDay(dt2.currentMaxDay());
				long dtfin = dt2.getDateInMillis();
	
	            if (action.equals("c")){
					// The join with OPERATION can match one entry several times, so distinct keeps
					// each entry number once; the entry date itself must equal dateEcriture
					// exactly.
					requeteSql = "select distinct e.Num_Ecriture from " + base
							+ ".ECRITURE e," + base + ".OPERATION o ";
					requeteSql += "where e.Num_Ecriture=o.Num_Ecriture and Date_Ecriture="
									+ dateEcriture
									+ " and vide=0 and Code_Journal=?"
									+ " and o.Date_OP>="
									+ dtdebut
									+ " "
									+ " and o.Date_OP <="
									+ dtfin
									+ " order by Date_Ecriture";
				}else{
		               // Applies the same operation-date window and also drops entries that have
		               // any reconciled operation.
		               requeteSql = "select distinct e.Num_Ecriture from " + base + ".ECRITURE e," + base + ".OPERATION o ";
		         	   requeteSql += "where e.Num_Ecriture=o.Num_Ecriture and Date_Ecriture="+dateEcriture+" and vide=0 and Code_Journal=? and o.Date_OP>="+dtdebut;
		         	   requeteSql += "  and o.Date_OP <="+dtfin+" and e.Num_Ecriture Not In  (select o.Num_Ecriture from "+base+".OPERATION o, " ;
		               requeteSql += basedossier+".LIGNE_RAPPROCHEMENT lp  where o.Op_Id=lp.Op_Id and lp.Nom_Base='" + base +"') ";
		               requeteSql += "order by Date_Ecriture";
		             		               			               			
		               //pour avoir le nbre de ligne rappro
		               reqnbLR = "select count(distinct e.Num_Ecriture) from " + base+ ".ECRITURE e,"+base+".OPERATION o ";
		               reqnbLR += "where e.Num_Ecriture=o.Num_Ecriture and Date_Ecriture="+dateEcriture	+" and vide=0 and Code_Journal=? and o.Date_OP>="+dtdebut;
		               reqnbLR += "  and o.Date_OP <="+dtfin+" and e.Num_Ecriture  In  (select o.Num_Ecriture from "+base+".OPERATION o, " ;
			           reqnbLR += basedossier+".LIGNE_RAPPROCHEMENT lp  where o.Op_Id=lp.Op_Id and lp.Nom_Base='" + base +"') ";
			                                
		               PreparedStatement stt2 = con.prepareStatement(reqnbLR);
		               stt2.setString(1, codeJournal);
		               ResultSet rset2 = stt2.executeQuery();
		               while (rset2.next()) {
		            	   // Single-date mode overwrites the count, as the getEcritures methods
		            	   // do.
		            	   nbreLigneRappro= rset2.getInt(1);
		                }
		            		
	             }
					
				PreparedStatement stt = con.prepareStatement(requeteSql);
				stt.setString(1, codeJournal);
				ResultSet rset = stt.executeQuery();
				while (rset.next()) {
					int numecr = rset.getInt("Num_Ecriture");
					resultat.add(new Integer(numecr));
				}

			
			} else {
					// on recupere les ecritures dont l'op est dans cette periode
					// on avance d'un mois a chaque tour jusqu'a la fin de la periode
				while (dtecriture < periode_int) {
					// Setting day 1 first makes each pass cover a whole month whatever day the
					// previous pass left in dt0.
					dt0.setDay(1);
					dtecriture = dt0.getDateInMillis();
					dt0.setDay(dt0.currentMaxDay());
					// Last day of the current month, upper bound of the Date_Ecriture BETWEEN
					// below.
					long dtecrituremax = dt0.getDateInMillis();
	
					// traitement pour la date d'operation saisie
					DateTime dt1 = new DateTime(dtecriture);
					// Recomputed for each month so the clamp follows that month's length.
					if (datedeb < dt1.currentMaxDay()) {
						dt1.setDay(((int) datedeb));
					} else
						dt1.setDay(dt1.currentMaxDay());
					long dtdebut = dt1.getDateInMillis();
	
					DateTime dt2 = new DateTime(dtecriture);
					if (datefin < dt2.currentMaxDay()) {
						dt2.setDay((int) datefin);
					} else
						dt2.setDay(dt2.currentMaxDay());
					long dtfin = dt2.getDateInMillis();
	
			         if (action.equals("c")){
				          requeteSql = "select distinct e.Num_Ecriture from " + base	+ ".ECRITURE e,"+ base+ ".OPERATION o ";						
				          requeteSql += "where e.Num_Ecriture=o.Num_Ecriture and Date_Ecriture BETWEEN "	+ dtecriture					
						                        + " and " + dtecrituremax
								                + " and Code_Journal=?"
								                + " and vide=0 and o.Date_OP >=" + dtdebut 
								                + "  and o.Date_OP<=" + dtfin
								                + " order by Date_Ecriture";
	              	}else{
	                     	requeteSql = "select distinct e.Num_Ecriture from " + base + ".ECRITURE e,"    + base + ".OPERATION o ";	
            	            requeteSql += "where e.Num_Ecriture=o.Num_Ecriture and Date_Ecriture BETWEEN "    + dtecriture+ " and " + dtecrituremax 
                                         + " and Code_Journal=? and vide=0 and o.Date_OP >=" + dtdebut + "  and o.Date_OP<=" + dtfin;
                            requeteSql += " and e.Num_Ecriture Not In  (select o.Num_Ecriture from " +base+ ".OPERATION o, " ;
                            requeteSql +=     basedossier+ ".LIGNE_RAPPROCHEMENT lp  where o.Op_Id=lp.Op_Id and lp.Nom_Base='" + base +"') ";
                            requeteSql += "order by Date_Ecriture";
                            	               			
                            //pour avoir le nbre de ligne rappro
	                        reqnbLR = "select count(distinct e.Num_Ecriture) from " + base	+ ".ECRITURE e,"+base+".OPERATION o ";	
	                        reqnbLR +="where e.Num_Ecriture=o.Num_Ecriture and Date_Ecriture BETWEEN "+dtecriture+" and "+ dtecrituremax;	
	                        reqnbLR += " and Code_Journal=? and vide=0 and o.Date_OP >="+dtdebut+"  and o.Date_OP<="+dtfin;
	                        reqnbLR += " and e.Num_Ecriture  In  (select o.Num_Ecriture from "+base+".OPERATION o, ";
	                        reqnbLR += basedossier+".LIGNE_RAPPROCHEMENT lp  where o.Op_Id=lp.Op_Id and lp.Nom_Base='" + base +"') ";
	
                        	PreparedStatement stt2 = con.prepareStatement(reqnbLR);
							stt2.setString(1, codeJournal);
							ResultSet rset2 = stt2.executeQuery();
							while (rset2.next()) {
								// Adds rather than assigns, so the final value is the sum over all
								// months plus whatever the field held before the call; use
								// setNbreLigneRappro to reset it first if needed.
								nbreLigneRappro += rset2.getInt(1);
							}
		            	
						}
	                
			            System.out.println(" requeteSql" + requeteSql);
			            System.out.println(" reqnbLR" + reqnbLR);
			            // Each month's rows are appended in turn, so the list is ordered month by
			            // month, then by Date_Ecriture within a month.
			            PreparedStatement stt = con.prepareStatement(requeteSql);
			            stt.setString(1, codeJournal);
			            ResultSet rset = stt.executeQuery();
				
						while (rset.next()) {
							int numecr = rset.getInt("Num_Ecriture");
							resultat.add(new Integer(numecr));
						}
						// Moves dt0 into the next month; the day is set back to 1 at the top of
						// the next pass.
						dt0.addMonth(1);
				} // tant que
	        } 
			// Prints the last queries built, which in range mode are those of the final month.
			System.out.println(" requeteSql" + requeteSql);
			System.out.println(" reqnbLR" + reqnbLR);
			session.closeConnection(con, null);
			
		} catch (Exception e) {
		  e.printStackTrace();
		  }
		return resultat;
	}

	/**
	 * Méthode qui recupère à partir d'une liste d'écritures passée en
	 * paramètre celles possédant des opérations lettrées. Elle retourne une
	 * valeur à true si celles-ci ont une opération portant une lettre, sinon
	 * false)
	 * 
	 * Les numéros de ces écritures sont recupérées dans une chaine de
	 * caractères (requête Where Num_Ecriture IN (...))
	 */

	public boolean isEcrituresLettrees(List listecriture) {
		boolean lettres = false;
		
		// List.toString gives text such as "[12, 15, 20]"; removing the brackets leaves "12, 15,
		// 20", which goes straight into the IN list.
		String numeros = listecriture.toString();
		numeros = numeros.replaceAll("\\[", "");
		numeros = numeros.replaceAll("\\]", "");
		// An empty list would leave IN () with nothing inside, so a quoted empty string keeps the
		// clause non-empty.
		if (numeros.equals(""))
			numeros ="''";

		try {
			String requeteSql = "";
			// Lettre <> '' rejects both empty and NULL letters, because a comparison with NULL is
			// never true in SQL.
			requeteSql = "select distinct e.Num_Ecriture from " + base
					+ ".ECRITURE e," + base + ".OPERATION o ";
			requeteSql += "where e.Num_Ecriture=o.Num_Ecriture and e.Num_Ecriture IN ("
					+ numeros + ") and Lettre <> ''  ";
			Connection con = session.getConnection(null);
			Statement stt = con.createStatement();
			ResultSet rset = stt.executeQuery(requeteSql);
			// Any single returned row is enough to make the result true.
			while (rset.next()) {
				lettres = true;
			}
			session.closeConnection(con, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also false when the query fails, since the exception is only printed.
		return lettres;
	}

	/**
	 * Gives the count left by the most recent query method that ran a non-"c" branch.
	 */
	public int getNbreLigneRappro() {
		return nbreLigneRappro;
	}

	/**
	 * Lets a caller zero the count before getEcrituresOp in range mode, which adds to it month by
	 * month.
	 */
	public void setNbreLigneRappro(int nbreLigneRappro) {
		this.nbreLigneRappro = nbreLigneRappro;
	}

	
}
