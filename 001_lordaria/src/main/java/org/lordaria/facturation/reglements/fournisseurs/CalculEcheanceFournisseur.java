/*
 * Allocates a supplier payment amount across that supplier's open schedule entries
 * (ECHEANCE_FOURNISSEUR rows whose Etat is not 'R') and records how much goes to each entry.
 * Callers construct it, call liste() to load the rows and precompute every subset sum, then
 * calcul(), then read results through nombre(), getValeur() and getMontant_Impute(). calcul()
 * tries, in order, a single entry equal to an amount, then a group of entries summing to it, then
 * a walk through entries by Type and date. It does this first for entries whose Mode_Reglement
 * equals Mode_Reg, then for the others. Montant, Montant_regle, tab and liste_fini are shared
 * state that every step reads and updates.
 */
package org.lordaria.facturation.reglements.fournisseurs;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.Arrondi;

public class CalculEcheanceFournisseur
{
	private String Fournisseur_Id;
	private String Fournisseur;
	private String Mode_Reg;
	/**
	 * Amount still to impute; each imputation lowers it and rounds it through arrondi, and
	 * calcul() stops trying once it reaches 0.
	 */
	private double Montant;
	private double Montant_initial;
	/**
	 * Second target amount that the exact-match steps look for before Montant; an imputation
	 * subtracts the entry's remainder from it, or sets it to 0 when the remainder is larger.
	 */
	private double Montant_regle;
	private String Base;
	private int nb;
	private int i;
	/**
	 * Entry id to imputed amount as text; liste() seeds "0.00" for each loaded row.
	 */
	private Hashtable<String, String> tab = new Hashtable<String, String>();
	private ResultSet rset;
	private ArrayList<String[]> liste = new ArrayList<String[]>();
	private Statement st;
	private Arrondi arrondi = new Arrondi(2);
	/**
	 * Ids already settled by an exact or group match, or paid in full by trouve_diff; trouve_diff
	 * skips them.
	 */
	private ArrayList<String> liste_fini = new ArrayList<String>();
	private Hashtable<String, String> hashtablesomme = new Hashtable<String, String>();
	/**
	 * Each element is {ids joined by ';', common mode or "", sum of remaining amounts};
	 * hashtablesomme maps the same keys, and also each single id, to the amount as text.
	 */
	private ArrayList<String[]> listesomme = new ArrayList<String[]>();
	private Session s;

	/**
	 * Amounts are parsed as doubles; a bad number or an unknown session is only printed, which can
	 * leave st null, so the later steps fail inside their own catch blocks.
	 */
	public CalculEcheanceFournisseur(String Sess, String Base,
			String Fournisseur_Id, String Fournisseur, String Mode_Reg,
			String Montant, String Montant_Regle)
	{
		try
		{
			this.Base = Base;
			this.Fournisseur_Id = Fournisseur_Id;
			this.Fournisseur = Fournisseur;
			this.Mode_Reg = Mode_Reg;
			this.Montant = new Double(Montant).doubleValue();
			Montant_initial = new Double(Montant).doubleValue();
			Montant_regle = new Double(Montant_Regle).doubleValue();
			nb = 0;

			s = Session.findClient(Sess);

			Connection c = s.getConnection(null);
			st = c.createStatement();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean liste()
	{
		try
		{
			// Base is concatenated into the SQL text, so it must name an existing catalog or
			// schema.
			if (!baseConnue(st.getConnection()))
			{
				throw new SQLException("Base inconnue : " + Base);
			}
			String sqlListeEch = "select * from " + Base
					+ ".ECHEANCE_FOURNISSEUR" + " where Fournisseur_Id = '"
					+ s.sqlEncode(Fournisseur_Id) + "' and Etat != 'R'";

			// si id fournisseur non renseigne on le remplace par ce qu'il y a
			// dans le champ raison sociale
			if (Fournisseur_Id.equals(""))
			{
				sqlListeEch += " and Raison_Sociale = '" + s.sqlEncode(Fournisseur) + "'";
			}
			sqlListeEch += " order by Type,Date_Echeance";
			rset = st.executeQuery(sqlListeEch);
			while (rset.next())
			{
				String[] tree = new String[14];
				tree[0] = rset.getString("Echeance_Id");
				tree[1] = rset.getString("Type");
				tree[2] = rset.getString("Provenance");
				tree[3] = rset.getString("Numero");
				tree[4] = rset.getString("Date_Echeance");
				tree[5] = rset.getString("Echeance_Initiale");
				tree[6] = rset.getString("Fournisseur_Id");
				tree[7] = rset.getString("Raison_Sociale");
				tree[8] = rset.getString("Montant_Du");
				tree[9] = rset.getString("Montant_Regle");
				tree[10] = rset.getString("Montant_Restant");
				tree[11] = rset.getString("Regulariser");
				tree[12] = rset.getString("Etat");
				tree[13] = rset.getString("Mode_Reglement");
				liste.add(tree);
				tab.put(tree[0], "0.00");
				// The loop below appends to listesomme, so it runs over a copy and combines the
				// new row only with the subsets built before it. With remainders A=10, B=20, C=5,
				// reading C turns [A, A;B 30, B 20] into [A, A;B, B, A;C 15, A;B;C 35, B;C 25, C
				// 5], so n rows give 2^n−1 entries.
				ArrayList<String[]> listesommecopie = (ArrayList<String[]>) listesomme.clone();

				for (i = 0; i < listesommecopie.size(); i++)
				{
					double val = new Double(listesommecopie.get(i)[2])
							.doubleValue();
					String Mode = listesommecopie.get(i)[1];
					String cle = listesommecopie.get(i)[0];
					double somme = rset.getDouble("Montant_Restant") + val;
					somme = arrondi.round(somme);
					hashtablesomme.put(cle + ";" + tree[0], new Double(somme)
							.toString());
					// A subset keeps a mode only while every member shares it; one mismatch makes
					// it "" for good.
					if (Mode.equals(tree[13]))
					{
						Mode = tree[13];
					}
					else
					{
						Mode = "";
					}

					String[] som = {cle + ";" + tree[0], Mode,
							new Double(somme).toString()};
					listesomme.add(som);
				}

				hashtablesomme.put(tree[0], tree[10]);
				String[] nouv = {tree[0], tree[13], tree[10]};
				listesomme.add(nouv);
				nb++;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	public boolean calcul()
	{
		try
		{
			boolean suite = false;
			// Exact single matches in the same mode come first; group matches are tried only while
			// Montant is still untouched.
			impute_egal(true);

			if (Montant != 0)
			{
				if (Montant == Montant_initial)
				{
					// somme_egal returns false once it has imputed a group, so the second search,
					// on Montant, runs only when no group summing to Montant_regle was found.
					suite = somme_egal(true, Montant_regle);
					if (Montant != 0 && Montant == Montant_initial && suite)
					{
						somme_egal(true, Montant);
					}
				}

				if (Montant != 0) trouve_diff(true);

				if (Montant != 0)
				{
					// The same steps repeat over entries whose mode differs from Mode_Reg, using
					// whatever amount is left.
					if (Montant == Montant_initial)
					{
						impute_egal(false);
						if (Montant != 0 && Montant == Montant_initial)
						{
							suite = somme_egal(false, Montant_regle);
							if (Montant != 0 && Montant == Montant_initial
									&& suite)
							{
								somme_egal(false, Montant);
							}
						}
					}

					if (Montant != 0) trouve_diff(false);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	public boolean impute_egal(boolean meme_mode)
	{
		try
		{
			// Looks for one entry whose remainder equals Montant_regle and one whose remainder
			// equals Montant; an empty date in slot 1 means no match.
			String[] ech = trouve_egal(meme_mode, Montant_regle);
			String[] ech_avo = trouve_egal(meme_mode, Montant);
			if (!ech[1].equals("") && !ech_avo[1].equals(""))
			{
				// Date_Echeance strings are compared as whole numbers; on a tie the Montant_regle
				// entry wins. A value that is not a long lands in the catch and nothing is
				// imputed.
				if (new Long(ech[1]).longValue() <= new Long(ech_avo[1])
						.longValue())
				{
					tab.put(ech[0], new Double(Montant_regle).toString());
					Montant = Montant - Montant_regle;
					Montant = arrondi.round(Montant);
					Montant_regle = 0;
					liste_fini.add(ech[0]);
				}
				else
				{
					// The entry whose remainder equals the whole Montant takes all of it, which
					// ends the allocation.
					tab.put(ech_avo[0], new Double(Montant).toString());
					Montant = 0;
					Montant_regle = 0;
					liste_fini.add(ech_avo[0]);
				}

			}
			else if (!ech[1].equals("") || !ech_avo[1].equals(""))
			{
				if (ech_avo[1].equals(""))
				{
					tab.put(ech[0], new Double(Montant_regle).toString());
					Montant = Montant - Montant_regle;
					Montant = arrondi.round(Montant);
					Montant_regle = 0;
					liste_fini.add(ech[0]);
				}
				else
				{
					tab.put(ech_avo[0], new Double(Montant).toString());
					Montant = 0;
					Montant_regle = 0;
					liste_fini.add(ech_avo[0]);
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	public String[] trouve_egal(boolean meme_mode, double mont)
	{
		String[] ech = new String[2];
		ech[0] = "";
		ech[1] = "";
		double Restant;
		boolean trouve = false;
		int i = 0;
		try
		{
			while (i < liste.size() && !trouve)
			{
				Restant = new Double(liste.get(i)[10]).doubleValue();
				String Mode = liste.get(i)[13];
				String Id = liste.get(i)[0];
				String date = liste.get(i)[4];

				boolean egal;
				if (meme_mode)
				{
					egal = Mode_Reg.equals(Mode);
				}
				else
				{
					egal = !Mode_Reg.equals(Mode);
				}
				// The first row in Type and date order wins; a zero amount never matches.
				if (egal && Restant == mont && mont != 0)
				{
					trouve = true;
					ech[0] = Id;
					ech[1] = date;
				}

				i++;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ech;
	}

	public boolean somme_egal(boolean meme_mode, double mont)
	{
		double Restant;
		boolean suite = true;
		try
		{
			if (meme_mode)
			{
				for (int i = 0; i < listesomme.size(); i++)
				{
					double val = new Double(listesomme.get(i)[2]).doubleValue();
					String Mode = listesomme.get(i)[1];
					String Id = listesomme.get(i)[0];
					// Takes the first subset, in listesomme order, whose sum equals mont, and
					// imputes each member's full remainder.
					if (Mode_Reg.equals(Mode) && val == mont && mont != 0
							&& Montant != 0)
					{
						suite = false;
						int nombre = 1;
						for (int j = 0; j < Id.length(); j++)
						{
							if (Id.charAt(j) == ';') nombre++;
						}
						String[] Ech = Id.split(";");
						for (int k = 0; k < nombre; k++)
						{
							// Single-id keys hold that row's Montant_Restant, so each member is
							// imputed its own remainder.
							Restant = new Double(hashtablesomme.get(Ech[k])).doubleValue();
							tab.put(Ech[k], hashtablesomme.get(Ech[k]));
							liste_fini.add(Ech[k]);
							Montant = Montant - Restant;
							Montant = arrondi.round(Montant);
							if (Restant <= Montant_regle)
							{
								Montant_regle = Montant_regle - Restant;
								Montant_regle = arrondi.round(Montant_regle);
							}
							else
							{
								Montant_regle = 0;
							}

						}
						break;
					}
				}
			}
			else
			{
				for (int i = 0; i < listesomme.size(); i++)
				{
					double val = new Double(listesomme.get(i)[2]).doubleValue();
					String Mode = listesomme.get(i)[1];
					String Id = listesomme.get(i)[0];
					// Subsets with mixed modes carry "" and so fall into this pass whenever
					// Mode_Reg is not "".
					if (!Mode_Reg.equals(Mode) && val == mont && mont != 0
							&& Montant != 0)
					{
						suite = false;
						int nombre = 1;
						for (int j = 0; j < Id.length(); j++)
						{
							if (Id.charAt(j) == ';') nombre++;
						}
						String[] Ech = Id.split(";");
						for (int k = 0; k < nombre; k++)
						{
							Restant = new Double(hashtablesomme.get(Ech[k])).doubleValue();
							tab.put(Ech[k], hashtablesomme.get(Ech[k]));
							liste_fini.add(Ech[k]);
							Montant = Montant - Restant;
							Montant = arrondi.round(Montant);
							if (Restant <= Montant_regle)
							{
								Montant_regle = Montant_regle - Restant;
								Montant_regle = arrondi.round(Montant_regle);
							}
							else
							{
								Montant_regle = 0;
							}

						}
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return suite;
	}

	public boolean trouve_diff(boolean meme_mode)
	{
		double Restant;
		try
		{
			for (i = 0; i < liste.size(); i++)
			{
				Restant = new Double(liste.get(i)[10]).doubleValue();
				String Type = liste.get(i)[1];
				String Mode = liste.get(i)[13];
				String Id = liste.get(i)[0];

				boolean egal;
				if (meme_mode)
				{
					egal = Mode_Reg.equals(Mode);
				}
				else
				{
					egal = !Mode_Reg.equals(Mode);
				}

				if (egal)
				{
					if (!liste_fini.contains(Id))
					{
						// Entries are taken in Type then date order; any entry the remaining
						// amount covers is paid in full. For example, with Montant 100 and
						// remainders 30 then 70, both are settled and Montant ends at 0.
						if (Restant <= Montant)
						{
							tab.put(Id, new Double(Restant).toString());
							liste_fini.add(Id);
							Montant = Montant - Restant;
							Montant = arrondi.round(Montant);
							if (Restant <= Montant_regle)
							{
								Montant_regle = Montant_regle - Restant;
								Montant_regle = arrondi.round(Montant_regle);
							}
							else
							{
								Montant_regle = 0;
							}

						}
						else if (Montant != 0
								&& (Type.equals("Echeance") || !meme_mode))
						{
							// The remainder is larger than what is left, so the entry gets a
							// partial amount; in the same-mode pass only Type "Echeance" rows may
							// take one.
							tab.put(Id, new Double(Montant).toString());
							Montant_regle = 0;
							Montant = 0;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	private boolean baseConnue(Connection c) throws SQLException
	{
		// Catalog names are checked first, then schema names, ignoring case; a null Base is never
		// known.
		if (Base == null) return false;
		DatabaseMetaData meta = c.getMetaData();
		ResultSet r = meta.getCatalogs();
		try
		{
			while (r.next())
			{
				if (Base.equalsIgnoreCase(r.getString(1))) return true;
			}
		}
		finally
		{
			r.close();
		}
		r = meta.getSchemas();
		try
		{
			while (r.next())
			{
				if (Base.equalsIgnoreCase(r.getString(1))) return true;
			}
		}
		finally
		{
			r.close();
		}
		return false;
	}

	public int nombre()
	{
		return nb;
	}

	public String getValeur(int i, int j)
	{
		// Row numbers start at 1; j is the column slot 0 to 13 filled in liste().
		return liste.get(i - 1)[j];
	}

	public String getMontant_Impute(String ech_Id)
	{
		// Gives "0.00" for loaded rows left untouched and null for ids liste() never saw.
		return tab.get(ech_Id);
	}

}
