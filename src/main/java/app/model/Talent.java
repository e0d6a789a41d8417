/*
 * Parses a talent from a tab-separated row: 18 fixed fields, a comma list of item triples in field
 * 18, and any remaining fields as extras. Each scale method divides a bonus-times-value product by
 * the number of extras plus one.
 */
package app.model;

public final class Talent extends Entity
{
    public Talent()
    {
    }
    
    public Talent(String l)
    {
        String[] s = kairo.android.util.Texts.split(l, "\t", true);
        this.id = Integer.parseInt(s[0]);
	this.title = s[1];
	this.kind = Integer.parseInt(s[2]);
	this.icon = s[3];
	this.locked = Integer.parseInt(s[4]) == 1;
	this.slotCount = Integer.parseInt(s[5]);
	this.minValue = Integer.parseInt(s[6]);
	this.maxValue = Integer.parseInt(s[7]);
        
        this.speed = Integer.parseInt(s[8]);
	this.attackBonus = Integer.parseInt(s[9]);
	this.defenseBonus = Integer.parseInt(s[10]);
        this.healthBonus = Integer.parseInt(s[11]);
	this.luckBonus = Integer.parseInt(s[12]);
	this.magic = Integer.parseInt(s[13]);
	this.armor = Integer.parseInt(s[14]);
        this.critChance = Integer.parseInt(s[15]);
	this.dodgeChance = Integer.parseInt(s[16]);
	this.evasion = Integer.parseInt(s[17]);
        
        // Field 18 is read as triples of item id, weight and chance; one or two leftover values are
        // dropped, so 7 values give 2 entries.
        String[] sc = kairo.android.util.Texts.split(s[18], ",", true);
        this.itemIds = new int[sc.length/3];
        this.weights = new int[sc.length/3];
        this.chances = new int[sc.length/3];
        for (int i = 0; i < this.itemIds.length; i++)
        {
            this.itemIds[i] = Integer.parseInt(sc[i*3]);
            this.weights[i] = Integer.parseInt(sc[i*3 + 1]);
            this.chances[i] = Integer.parseInt(sc[i*3 + 2]);
	}
        // Fields from 19 onward become extras. A row of exactly 19 fields leaves extras null, and
        // the scale methods then fail on extras.length, so they need at least one extra.
        int l0 = s.length - 19;
	if (l0 > 0)
        {
            this.extras = new int[l0];
            for (int i = 0; i < l0; i++)
            {
		this.extras[i] = Integer.parseInt(s[i + 19]);
            }
        }
    }
    
    public final int scaleAttack(int v)
    {
	// The product is formed before dividing, so truncation happens once: attackBonus 30, v 10 and
	// two extras give 300 / 3 = 100. Large products can overflow int.
	return this.attackBonus * v / (this.extras.length + 1);
    }
    
    public final int scaleDefense(int l)
    {
	// Same formula as scaleAttack with defenseBonus; scaleHealth and scaleLuck follow it with
	// their own bonuses.
	return this.defenseBonus * l / (this.extras.length + 1);
    }
    
    public final int scaleHealth(int l)
    {
	return this.healthBonus * l / (this.extras.length + 1);
    }
    
    public final int scaleLuck(int l)
    {
	return this.luckBonus * l / (this.extras.length + 1);
    }
    
    public boolean locked;
    public String title;
    public String icon;
    public int slotCount;
    public int minValue;
    public int maxValue;
    public int kind;
    
    public int speed;
    public int attackBonus;
    public int defenseBonus;
    public int healthBonus;
    public int luckBonus;
    public int magic;
    public int armor;
    public int critChance;
    public int dodgeChance;
    public int evasion;
    public int[] itemIds;
    public int[] weights;
    public int[] chances;
    public int[] extras;
}
